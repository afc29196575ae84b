package com.torrotro.xlrelease.spring.repository;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.session.jdbc.JdbcIndexedSessionRepository;
import org.springframework.transaction.support.TransactionOperations;

/**
 * The repository of HTTP sessions kept in the database. Sessions can be found by principal name, which is how the
 * session registry finds the sessions of a user.
 */
public class CustomJdbcIndexedSessionRepository extends JdbcIndexedSessionRepository {

    public CustomJdbcIndexedSessionRepository(JdbcOperations jdbcOperations, TransactionOperations transactionOperations) {
        super(jdbcOperations, transactionOperations);
    }
}
