/*
 * Three flag levels, from OK through attention needed to at risk.
 */
package com.torrotro.xlrelease.domain.status;

public enum FlagStatus {
    OK, ATTENTION_NEEDED, AT_RISK
}
