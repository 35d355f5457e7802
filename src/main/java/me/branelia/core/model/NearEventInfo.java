package me.branelia.core.model;

/**
 * A user's published or pushed topics; the cursor is at res.page_cursor.
 */
public class NearEventInfo extends EventInfo {
}
