package com.sellelia.tipon.old.drawer;

/**
 * One row of the navigation drawer. position is the logical drawer position (0-7); an empty
 * description hides the row's description; line draws a divider under the row.
 */
public class DrawerItem {

    private int position;
    private String title;
    private String description;
    private int notificationCount;
    private boolean selected;
    private boolean line;

    public DrawerItem(int position, String title, String description, int notificationCount, boolean selected, boolean line) {
        this.position = position;
        this.title = title;
        this.description = description;
        this.notificationCount = notificationCount;
        this.selected = selected;
        this.line = line;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isLine() {
        return line;
    }
}
