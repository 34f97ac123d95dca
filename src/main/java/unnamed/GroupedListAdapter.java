/*
 * Serves an ExpandableListView from an ordered list of groups plus a map from each group to its
 * own child list; subclasses supply the row views through bindGroupView and bindChildView.
 * Positions resolve first to a group in the list, then to the child list found under that group in
 * the map. addGroup must be called for a group before addChild adds to it. Both collections change
 * only through addGroup and clear, which keeps them in step.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public abstract class GroupedListAdapter<Group, Child> extends BaseExpandableListAdapter {
    /**
     * A Hashtable, so a null group cannot be stored: put throws NullPointerException.
     */
    protected Map<Group, List<Child>> childrenByGroup;
    /**
     * Gives the display order of the groups; each entry is also a key in childrenByGroup.
     */
    protected List<Group> groups;

    public abstract View bindChildView(Child child, int groupPosition, View convertView, ViewGroup parent);

    public abstract View bindGroupView(Group group, int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public GroupedListAdapter() {
        List groups = new ArrayList();
        this.groups = groups;
        this.childrenByGroup = new Hashtable();
    }

    @Override
    public final int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public final Group getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    private List<Child> childrenOfGroup(int groupPosition) {
        return childrenOf(getGroup(groupPosition));
    }

    private List<Child> childrenOf(Group group) {
        return (List) this.childrenByGroup.get(group);
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        // Fails with a NullPointerException if the group at this position has no entry in the map.
        return childrenOfGroup(groupPosition).size();
    }

    /**
     * Sums child counts over all groups; for example, groups holding 2, 0 and 3 children give 5.
     */
    public final int getTotalChildCount() {
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            count += getChildrenCount(i);
        }
        return count;
    }

    @Override
    public final Child getChild(int groupPosition, int childPosition) {
        return childrenOfGroup(groupPosition).get(childPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The isLastChild flag is not passed on to subclasses.
        return bindChildView(getChild(groupPosition, childPosition), groupPosition, convertView, parent);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return bindGroupView(getGroup(groupPosition), groupPosition, isExpanded, convertView, parent);
    }

    /**
     * Adding the same group twice lists it twice and replaces its children with one new empty
     * list, which both positions then show.
     */
    public final void addGroup(Group group) {
        this.groups.add(group);
        this.childrenByGroup.put(group, new ArrayList());
    }

    /**
     * The group must already have been added; otherwise childrenOf returns null and add throws
     * NullPointerException.
     */
    public final void addChild(Group collectionParent, Child child) {
        childrenOf(collectionParent).add(child);
    }

    /**
     * Empties the list and the map together so no position can point at a missing child list.
     */
    public final void clear() {
        this.groups.clear();
        this.childrenByGroup.clear();
    }
}
