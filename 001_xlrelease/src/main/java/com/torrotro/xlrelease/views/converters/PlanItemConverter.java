/*
 * Copies the fields every plan item has onto a view: id, type, title, description, owner, dates,
 * planned duration and flag.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.views.BaseView;
import com.torrotro.xlrelease.views.Flag;
import com.torrotro.xlrelease.views.UserView;

interface PlanItemConverter {

    /**
     * The owner is given by username only; converters that look up user profiles replace it.
     */
    default void populatePlanItemView(BaseView view, PlanItem item) {
        view.setId(item.getId());
        // The type is sent as its string form.
        view.setType(item.getType().toString());
        view.setTitle(item.getTitle());
        view.setDescription(item.getDescription());
        // Without an owner, the owner field is left untouched; with one, only the username is set
        // and the name and email stay null.
        if (item.hasOwner()) {
            view.setOwner(new UserView(item.getOwner(), null, null));
        }
        view.setScheduledStartDate(item.getScheduledStartDate());
        view.setDueDate(item.getDueDate());
        view.setStartDate(item.getStartDate());
        view.setEndDate(item.getEndDate());
        view.setPlannedDuration(DurationViewConverter.toDurationView(item.getPlannedDuration()));
        // The flag is derived from the whole item rather than from a single field.
        view.setFlag(Flag.toFlag(item));
    }
}
