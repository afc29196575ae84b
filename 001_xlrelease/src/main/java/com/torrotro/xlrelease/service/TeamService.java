package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.json.CiJson;
import com.torrotro.xlrelease.repository.Ids;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Teams of templates, releases and folders, kept in memory per container id as copies: a caller's change to a team
 * only counts once it is saved.
 */
@Service
public class TeamService {

    private final Map<String, List<Team>> teamsByContainer = new ConcurrentHashMap<>();

    public List<Team> getTeams(String containerId) {
        return copy(teamsByContainer.getOrDefault(containerId, List.of()));
    }

    /**
     * An empty list leaves the container without teams of its own, so the teams of its folders apply to it.
     */
    public void saveTeams(String containerId, List<Team> teams) {
        if (teams.isEmpty()) {
            teamsByContainer.remove(containerId);
        } else {
            teamsByContainer.put(containerId, copy(teams));
        }
    }

    public void copyTeams(String fromId, String toId) {
        saveTeams(toId, getTeams(fromId));
    }

    public void deleteTeams(String containerId) {
        teamsByContainer.remove(containerId);
    }

    public void decorateWithStoredTeams(Release release) {
        release.setTeams(getTeams(release.getId()));
    }

    /**
     * The teams that apply to the release: its own, else those of the nearest folder that has teams.
     */
    public void decorateWithEffectiveTeams(Release release) {
        release.setTeams(getEffectiveTeams(release.getId()));
    }

    private List<Team> getEffectiveTeams(String containerId) {
        for (String id = containerId; id != null; id = Ids.getParentId(id)) {
            if (teamsByContainer.containsKey(id)) {
                return getTeams(id);
            }
        }
        return new ArrayList<>();
    }

    private static List<Team> copy(List<Team> teams) {
        return teams.stream().map(CiJson::copy).collect(Collectors.toList());
    }
}
