/*
 * Keeps user profiles in a repository and serves lookups through an in-memory cache keyed by the
 * lower-cased username. Reads go through findByUsername, and the cache fills itself from the
 * repository. Each write path (save, updateProfile, deleteByUsername) changes the repository and
 * then invalidates the affected cache entry, so the next lookup reloads it. Before writing,
 * profiles are checked against the accepted date, time and week-start values, and their login
 * permission is switched off when the licence's user limit is already reached. When no stored
 * profile exists, getOrCreate and resolveUserProfile take email and full name from the principal
 * data provider, and changes are published on the event bus.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xlrelease.content.WelcomeTemplateHandler;
import com.torrotro.xlrelease.domain.StartWelcomeReleaseEvent;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.domain.events.EventBus;
import com.torrotro.xlrelease.domain.events.UserProfileCreatedEvent;
import com.torrotro.xlrelease.domain.events.UserProfileDeletedEvent;
import com.torrotro.xlrelease.domain.events.UserProfileUpdatedEvent;
import com.torrotro.xlrelease.principaldata.PrincipalDataProvider;
import com.torrotro.xlrelease.principaldata.UserData;
import com.torrotro.xlrelease.repository.UserProfileRepository;
import com.torrotro.xlrelease.security.SessionService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import scala.Option;

@Service
public class UserProfileService {
    private final static Logger logger = LoggerFactory.getLogger(UserProfileService.class);

    public static final String ROOT = Metadata.ConfigurationItemRoot.CONFIGURATION.getRootNodeName() + "/Users";

    private UserProfileRepository userProfileRepository;
    private PrincipalDataProvider principalDataProvider;
    private LicenseService licenseService;
    private SessionService sessionService;
    private EventBus eventBus;

    /**
     * Accepted values for the profile display settings; validate also lets a blank date or time
     * format and a null first day of week through.
     */
    public static final List<String> ACCEPTED_DATE_FORMATS = Arrays.asList("M/d/yy", "dd/MM/yy", "yy/MM/dd");
    public static final List<String> ACCEPTED_TIME_FORMATS = Arrays.asList("HH:mm", "h:mm a");
    public static final List<Integer> ACCEPTED_FIRST_DAY_OF_WEEK_FORMATS = Arrays.asList(-1, 0, 1);

    @Autowired
    public UserProfileService(UserProfileRepository userProfileRepository, PrincipalDataProvider principalDataProvider, LicenseService licenseService, SessionService sessionService, EventBus eventBus, WelcomeTemplateHandler welcomeTemplateHandler) {
        this.userProfileRepository = userProfileRepository;
        this.principalDataProvider = principalDataProvider;
        this.licenseService = licenseService;
        this.sessionService = sessionService;
        this.eventBus = eventBus;
    }

    @Timed
    public List<UserProfile> findAll() {
        return userProfileRepository.findAll();
    }

    @Timed
    public void deleteByUsername(String username) {
        // Looked up before the repository delete and the cache invalidation, so the deleted event
        // can still carry the stored profile; afterwards the cache would reload from the
        // repository and find nothing.
        UserProfile profile = findByUsername(username);
        String id = toCanonicalId(username);
        userProfileRepository.delete(id);
        // Removed from the cache and from the principal data provider so neither keeps serving the
        // deleted user; the repository delete runs even when no profile was found.
        userProfilesCache.invalidate(id);
        principalDataProvider.invalidate(username);
        if(null != profile) {
            eventBus.publish(new UserProfileDeletedEvent(profile));
        }
        else {
            logger.warn("User profile was not found for username '{}'", username);
        }
    }

    @Timed
    public int countUserWithLoginAllowed() {
        return userProfileRepository.countUserWithLoginAllowed();
    }

    @Timed
    public List<UserProfile> search(String email, String fullName, Boolean loginAllowed, Date lastActiveAfter, Date lastActiveBefore, Long page, Long resultsPerPage) {
        // Option.apply turns a null page or page size into an empty Scala option before handing
        // them to the repository.
        return userProfileRepository.customSearch(email, fullName, loginAllowed, lastActiveAfter, lastActiveBefore, Option.apply(page), Option.apply(resultsPerPage));
    }

    /**
     * Holds at most 10000 entries, and an entry is refreshed from the repository on access once 30
     * seconds have passed since it was written. Unknown users are stored as Optional.absent
     * because a Guava loader may not return null, so repeated lookups of an unknown name are also
     * served from the cache.
     */
    private LoadingCache<String, Optional<UserProfile>> userProfilesCache = CacheBuilder.newBuilder().maximumSize(10000).refreshAfterWrite(30, TimeUnit.SECONDS)
            .build(
                    new CacheLoader<String, Optional<UserProfile>>() {
                        @Override
                        public Optional<UserProfile> load(String canonicalId) {
                            // The repository returns a list for the id; only its first element is
                            // used, and an empty list becomes absent.
                            List<UserProfile> profiles = userProfileRepository.findById(canonicalId);
                            if (profiles.size() > 0) {
                                return Optional.of(profiles.get(0));
                            }
                            return Optional.absent();
                        }
                    });

    @Timed
    public UserProfile findByUsername(String username) {
        try {
            // orNull turns a cached absent back into the null that callers test for; a failing
            // load is rethrown unchecked.
            return userProfilesCache.get(toCanonicalId(username)).orNull();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Create user profile if not exists
     */
    @Timed
    public void ensureCreated(String username) {
        getOrCreate(username, true);
    }

    /**
     * Create user profile if exists in user data store
     */
    @Timed
    public UserProfile discover(String username) {
        return getOrCreate(username, false);
    }

    /**
     * Returns saved user profile or creates non-saved one
     */
    @Timed
    public UserProfile resolveUserProfile(String username) {
        return resolveUserProfile(username, true);
    }

    /**
     * Returns saved user profile or creates non-saved one
     */
    @Timed
    public UserProfile resolveUserProfile(String username, boolean resolveWithDataProvider) {
        // A stored profile wins. Otherwise a new, unsaved profile is built, with email and full
        // name from the principal data provider when resolveWithDataProvider is true, or with the
        // username alone when it is false.
        UserProfile foundByUsername = findByUsername(username);
        if (foundByUsername != null) {
            return foundByUsername;
        } else {
            if (resolveWithDataProvider) {
                UserData userData = principalDataProvider.getUserData(username);
                return new UserProfile(username, userData.getEmail(), userData.getFullName(), true);
            } else {
                return new UserProfile(username);
            }
        }
    }

    /**
     * With force true, a profile is created and saved even when the principal data provider did
     * not find the user, using whatever email and full name it returned. With force false, such a
     * user yields null and nothing is saved.
     */
    private UserProfile getOrCreate(String username, boolean force) {
        if (findByUsername(username) != null) {
            return findByUsername(username);
        } else {
            // drop cached principal data so the lookup below is fresh
            principalDataProvider.invalidate(username);
            UserData userData = principalDataProvider.getUserData(username);
            if (userData.isFound() || force) { // create when user was found or method contract requires it
                UserProfile profile = new UserProfile(username, userData.getEmail(), userData.getFullName(), true);
                // save runs validation and the licence check, so the returned profile may have
                // login switched off.
                save(profile);
                return profile;
            } else { // otherwise not exists
                return null;
            }
        }
    }

    /**
     * Add or refresh user profile.
     */
    @Timed
    public void save(UserProfile profile) {
        validate(profile);
        // Done before the write, so a profile over the licence limit is stored with login
        // disallowed.
        revokeLoginAllowedAccordingTo(profile, licenseService.getLicense());

        // Existence by canonical id decides between update and create. Only a new profile also
        // triggers the welcome release event, which is given the name UserInfoResolver picks from
        // the username and full name.
        if (userProfileRepository.exists(profile.getCanonicalId())) {
            userProfileRepository.update(Collections.singletonList(profile));
            eventBus.publish(new UserProfileUpdatedEvent(profile));
        } else {
            userProfileRepository.create(profile);
            eventBus.publish(new UserProfileCreatedEvent(profile));
            eventBus.publish(new StartWelcomeReleaseEvent(profile.getName(), UserInfoResolver.getFullNameOrUsernameOf(profile.getName(), profile.getFullName())));
        }
        // Invalidated after the write so the next findByUsername reloads the stored state instead
        // of a cached copy or a cached absent.
        userProfilesCache.invalidate(profile.getCanonicalId());
    }

    @Timed
    public void updateProfile(UserProfile... profiles) {
        // Every profile is validated and licence-checked first, then one batch update writes them
        // all.
        for (UserProfile userProfile : profiles) {
            validate(userProfile);
            revokeLoginAllowedAccordingTo(userProfile, licenseService.getLicense());
        }
        userProfileRepository.update(Arrays.asList(profiles));
        for (UserProfile userProfile : profiles) {
            userProfilesCache.invalidate(userProfile.getCanonicalId());
            // Profiles that may not log in, including ones just revoked by the licence check, have
            // their sessions disconnected.
            if(!userProfile.isLoginAllowed()) sessionService.disconnect(userProfile.getName());
            eventBus.publish(new UserProfileUpdatedEvent(userProfile));
        }
    }

    @Timed
    public boolean updateLastActive(String canonicalId, Date lastActive) {
        return userProfileRepository.updateLastActive(canonicalId, lastActive);
    }

    @Timed
    public int updateLastActiveBatch(Map<String,Date> entries) {
        return userProfileRepository.updateLastActiveBatch(entries);
    }

    @Timed
    public void validate(UserProfile profile) {
        // Any value that is set must appear in the matching accepted list: for example 'M/d/yy'
        // passes while 'MM/dd/yy' fails.
        Checks.checkArgument(Strings.isBlank(profile.getDateFormat()) || ACCEPTED_DATE_FORMATS.contains(profile.getDateFormat()), "Date format '%s' is not supported", profile.getDateFormat());
        Checks.checkArgument(Strings.isBlank(profile.getTimeFormat()) || ACCEPTED_TIME_FORMATS.contains(profile.getTimeFormat()), "Time format '%s' is not supported", profile.getTimeFormat());
        Checks.checkArgument(profile.getFirstDayOfWeek() == null || ACCEPTED_FIRST_DAY_OF_WEEK_FORMATS.contains(profile.getFirstDayOfWeek()), "Week start value '%s' is not supported", profile.getFirstDayOfWeek());
    }

    @VisibleForTesting
    void revokeLoginAllowedAccordingTo(UserProfile profile, License license) {
        // Only a profile that currently allows login can be revoked; all others are left
        // untouched.
        if(!profile.isLoginAllowed()) return;

        // When the licence property is null the limit check is skipped. With a limit of "10" and
        // 10 users already allowed to log in, 10 <= 10 holds and this profile's login is switched
        // off.
        String maxNumberOfUsers = license.getStringValue(LicenseProperty.MAX_NUMBER_OF_USERS);
        if(maxNumberOfUsers !=null && Integer.parseInt(maxNumberOfUsers) <= countUserWithLoginAllowed()) {
            profile.setLoginAllowed(false);
        }
    }


    @Timed
    public void clearCache() {
        // Empties the whole cache; later lookups reload each profile from the repository.
        userProfilesCache.invalidateAll();
    }

    /**
     * Lower-casing makes ids case-insensitive: "Admin" and "admin" share one cache entry and one
     * repository id.
     */
    private String toCanonicalId(String username) {
        return username.toLowerCase();
    }

}
