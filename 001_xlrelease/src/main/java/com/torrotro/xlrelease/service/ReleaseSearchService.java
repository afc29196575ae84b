/*
 * Answers template searches by loading every release and keeping the templates that match the
 * filters and that the current user may view. The matches are sorted by title and cut to one page.
 * The templates on the page are then trimmed to the requested depth before they are wrapped with
 * the page number.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.views.TemplateFilters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_TEMPLATE;

@Service
public class ReleaseSearchService {

    private final ReleaseRepository releaseRepository;
    private final PermissionChecker permissionChecker;

    public ReleaseSearchService(ReleaseRepository releaseRepository, PermissionChecker permissionChecker) {
        this.releaseRepository = releaseRepository;
        this.permissionChecker = permissionChecker;
    }

    /**
     * The page of the templates the user may view whose title contains the filter's title (in any case) and that
     * carry all of its tags, by title. Depth 1 gives the templates without their phases, 2 the phases without their
     * tasks, 3 and more everything.
     */
    public ReleaseSearchResult searchTemplates(TemplateFilters filters, Long page, Long resultsPerPage, Integer depth) {
        // page counts from zero: page 2 with 10 per page skips 20 templates and returns the 21st
        // to the 30th. Neither page nor resultsPerPage may be null, since they are unboxed in the
        // multiplication. Null titles sort last.
        List<Release> templates = releaseRepository.findAll().stream()
                .filter(Release::isTemplate)
                .filter(matches(filters))
                .filter(template -> permissionChecker.hasPermission(VIEW_TEMPLATE, template.getId()))
                .sorted(Comparator.comparing(Release::getTitle, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                .skip(page * resultsPerPage)
                .limit(resultsPerPage)
                .collect(Collectors.toList());
        templates.forEach(template -> cutToDepth(template, depth));
        return new ReleaseSearchResult(templates, page);
    }

    private static Predicate<Release> matches(TemplateFilters filters) {
        // A missing title or tag list matches every template. A title that is set also rules out
        // templates that have no title.
        String title = filters.getTitle() == null ? "" : filters.getTitle().toLowerCase(Locale.ROOT);
        List<String> tags = filters.getTags() == null ? List.of() : filters.getTags();
        return template -> (title.isEmpty() || (template.getTitle() != null && template.getTitle().toLowerCase(Locale.ROOT).contains(title)))
                && template.getTags().containsAll(tags);
    }

    private static void cutToDepth(Release template, Integer depth) {
        // A null depth is treated like 1. Templates are trimmed in place, so the objects the
        // repository returned are changed.
        if (depth == null || depth <= 1) {
            template.setPhases(new ArrayList<>());
        } else if (depth == 2) {
            // Depth 2 keeps the phases but empties their task lists; depth 3 and above leaves the
            // template whole.
            template.getPhases().forEach(phase -> phase.setTasks(new ArrayList<>()));
        }
    }
}
