/*
 * Serializable page of notifications of one type with its unread count; type can be set but not
 * read back.
 */
package th.co.zaltefen.mpay.protocol.model;

import java.io.Serializable;
import java.util.List;

public class NotificationsList implements Serializable {
	
	private static final long serialVersionUID = -8944502014862841347L;
	
	private int type;
	private int unreadCount;
	private List<NotificationItem> items;
	
	public int getUnreadCount() {
		return unreadCount;
	}
	
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public List<NotificationItem> getItems() {
		return items;
	}
	
	public void setItems(List<NotificationItem> items) {
		this.items = items;
	}
	
	@Override
	public String toString() {
		// Codes outside 1 to 5 print as UNKNOWN, and items print through
		// NotificationItem.toString, or as null when unset.
		return String.format("%s (unread: %d): %s",
				NotificationType.fromValue(type),
				unreadCount,
				items);
	}
}
