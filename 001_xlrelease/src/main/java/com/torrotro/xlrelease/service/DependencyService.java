/*
 * Decides which in-progress gate tasks should now complete or fail after a set of plan items
 * changed. Both public methods load every non-template release and take the gate tasks that are in
 * progress and have dependencies. getCompletableGateIds keeps the gates touched by the change
 * whose every dependency target is done. getFailableGateIds keeps the gates that depend on
 * anything inside a release that the change aborted. Both return gate task ids and change nothing
 * themselves.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

/**
 * Finds the gates that the latest changes let complete or make fail.
 */
@Service
public class DependencyService {

    private final ReleaseRepository releaseRepository;

    public DependencyService(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    /**
     * Gates in progress that are among the changed items or depend on one, and whose dependencies are all done.
     */
    public Collection<String> getCompletableGateIds(Set<PlanItem> updatedItems) {
        // Only ids are compared here; whether a target is done is read from the freshly loaded
        // releases, not from the changed items.
        Set<String> updatedIds = updatedItems.stream().map(PlanItem::getId).collect(Collectors.toSet());
        Map<String, Release> releases = releases();
        return waitingGates(releases.values())
                .filter(gate -> updatedIds.contains(gate.getId()) || gate.getDependencies().stream().anyMatch(dependency -> updatedIds.contains(dependency.getTarget())))
                .filter(gate -> gate.getDependencies().stream().allMatch(dependency -> isDone(dependency.getTarget(), releases)))
                .map(Task::getId)
                .collect(Collectors.toList());
    }

    /**
     * Gates in progress that depend on a release among the changed items that is aborted.
     */
    public Collection<String> getFailableGateIds(Set<PlanItem> updatedItems) {
        Set<String> abortedReleaseIds = updatedItems.stream()
                .filter(item -> item instanceof Release && ((Release) item).getStatus() == ReleaseStatus.ABORTED)
                .map(PlanItem::getId)
                .collect(Collectors.toSet());
        // A dependency target may be a release, phase or task id, and each is mapped to its
        // release id. So a gate waiting on a single task in an aborted release is failable too.
        Predicate<String> inAbortedRelease = target -> abortedReleaseIds.contains(Ids.releaseIdFrom(target));
        return waitingGates(releases().values())
                .filter(gate -> gate.getDependencies().stream().anyMatch(dependency -> inAbortedRelease.test(dependency.getTarget())))
                .map(Task::getId)
                .collect(Collectors.toList());
    }

    /**
     * Keyed by release id; Collectors.toMap throws IllegalStateException if two releases share an
     * id.
     */
    private Map<String, Release> releases() {
        return releaseRepository.findAll().stream().filter(release -> !release.isTemplate())
                .collect(Collectors.toMap(Release::getId, Function.identity()));
    }

    /**
     * Gates without dependencies are dropped; otherwise allMatch over an empty list would make
     * them completable at once.
     */
    private static Stream<GateTask> waitingGates(Collection<Release> releases) {
        return releases.stream()
                .flatMap(release -> release.getAllTasks().stream())
                .filter(task -> task instanceof GateTask && task.getStatus() == TaskStatus.IN_PROGRESS)
                .map(GateTask.class::cast)
                .filter(gate -> !gate.getDependencies().isEmpty());
    }

    /**
     * A target whose release is not in the map, such as one in a template or one not found, counts
     * as not done. Release and phase targets need COMPLETED; a task target also counts as done
     * when SKIPPED.
     */
    private static boolean isDone(String target, Map<String, Release> releases) {
        Release release = releases.get(Ids.releaseIdFrom(target));
        if (release == null) {
            return false;
        }
        if (Ids.isReleaseId(target)) {
            return release.getStatus() == ReleaseStatus.COMPLETED;
        }
        if (Ids.isPhaseId(target)) {
            return release.getPhase(target).getStatus() == PhaseStatus.COMPLETED;
        }
        TaskStatus status = release.getTask(target).getStatus();
        return status == TaskStatus.COMPLETED || status == TaskStatus.SKIPPED;
    }
}
