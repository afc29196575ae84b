package com.torrotro.xlrelease.domain.facet;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Extra information attached to a task; facet types from plugins (extending xlrelease.Facet) that have a
 * scriptLocation are checked by their script before the task runs.
 */
public class Facet extends BaseConfigurationItem {
}
