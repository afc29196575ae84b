/*
 * Starts a welcome release for a new user when a `StartWelcomeReleaseEvent` arrives. The handler
 * is registered with the event bus in the constructor. It picks a tutorial template, creates a
 * release from it titled with the user's display name, makes the user its owner, stores that, and
 * starts it as the user.
 */
package com.torrotro.xlrelease.content;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.forms.CreateRelease;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.StartWelcomeReleaseEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.user.User;

import java.util.Comparator;

import org.springframework.stereotype.Component;

/**
 * Gives a new user a welcome release: one created from the tutorial template, when there is one, owned by the user
 * and started.
 */
@Component
public class WelcomeTemplateHandler {

    private final ReleaseRepository releaseRepository;
    private final ReleaseService releaseService;
    private final ReleaseActorService releaseActorService;

    public WelcomeTemplateHandler(XLReleaseEventBus eventBus, ReleaseRepository releaseRepository, ReleaseService releaseService,
                                  ReleaseActorService releaseActorService) {
        this.releaseRepository = releaseRepository;
        this.releaseService = releaseService;
        this.releaseActorService = releaseActorService;
        // Subscribing in the constructor makes the handler live as soon as the bean exists. The
        // bus itself is not kept.
        eventBus.subscribe(StartWelcomeReleaseEvent.class, this::startWelcomeRelease);
    }

    private void startWelcomeRelease(StartWelcomeReleaseEvent event) {
        // Every release is loaded and filtered in memory for tutorial templates.
        releaseRepository.findAll().stream()
                .filter(release -> release.isTemplate() && release.isTutorial())
                .min(Comparator.comparing(Release::getId))
                .ifPresent(template -> {
                    CreateRelease createRelease = new CreateRelease();
                    // A display name "New User" gives the title "Welcome New User".
                    createRelease.setReleaseTitle("Welcome " + event.displayName());
                    Release release = releaseService.createFromTemplate(template.getId(), createRelease);
                    // Created on behalf of whoever saved the profile; the release belongs to the new user.
                    release.setOwner(event.username());
                    // The owner change is stored before the release starts.
                    releaseService.update(release);
                    releaseActorService.startRelease(release.getId(), new User(event.username()), true);
                });
    }
}
