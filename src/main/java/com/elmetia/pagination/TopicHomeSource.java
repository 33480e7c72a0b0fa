/*
 * Adds nothing to JsonModel; it types topic home parsers such as TopicHomePagination.
 */
package com.elmetia.pagination;

import com.elmetia.model.JsonModel;

public interface TopicHomeSource extends JsonModel {

}
