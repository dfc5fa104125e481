// Stand-in for the expandable RecyclerView library (com.thoughtbot.expandablerecyclerview): an androidx RecyclerView adapter of groups and their children.
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.listeners.GroupExpandCollapseListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows are laid flat: each group row, followed by its children while it is expanded. Groups start
 * collapsed. Group rows have view type 2, child rows view type 1.
 */
public abstract class MultiTypeExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int CHILD = 1, GROUP = 2;

    private final List<? extends ExpandableGroup> groups;
    private final Set<ExpandableGroup> expanded = new HashSet<>();
    private GroupExpandCollapseListener expandCollapseListener;

    public MultiTypeExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    public int getGroupViewType(int position, ExpandableGroup group) {
        return GROUP;
    }

    public boolean isGroupExpanded(ExpandableGroup group) {
        return expanded.contains(group);
    }

    /** Expands a collapsed group or collapses an expanded one, and tells the listener. */
    public boolean toggleGroup(ExpandableGroup group) {
        int flatPosition = flatPositionOf(group);
        boolean expand = !expanded.contains(group);
        if (expand) {
            expanded.add(group);
            notifyItemRangeInserted(flatPosition + 1, group.getItemCount());
        } else {
            expanded.remove(group);
            notifyItemRangeRemoved(flatPosition + 1, group.getItemCount());
        }
        if (expandCollapseListener != null) {
            if (expand) expandCollapseListener.onGroupExpanded(group);
            else expandCollapseListener.onGroupCollapsed(group);
        }
        return expand;
    }

    public void setOnGroupExpandCollapseListener(GroupExpandCollapseListener listener) {
        this.expandCollapseListener = listener;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (ExpandableGroup group : groups) count += 1 + (isGroupExpanded(group) ? group.getItemCount() : 0);
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        // Child rows always get type 1 here, whereas the library asks the overridable
        // getChildViewType(position, group, childIndex), so subclasses there can give children
        // their own types.
        return at[1] < 0 ? getGroupViewType(position, groups.get(at[0])) : CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only type 2 makes a group holder here, whereas the library asks the overridable
        // isGroup(viewType). A subclass whose getGroupViewType returns other types gets child
        // holders for its groups from this stub.
        if (viewType != GROUP) return onCreateChildViewHolder(parent, viewType);
        GVH holder = onCreateGroupViewHolder(parent, viewType);
        holder.setOnGroupClickListener(flatPosition -> toggleGroup(groups.get(locate(flatPosition)[0])));
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        ExpandableGroup group = groups.get(at[0]);
        if (at[1] < 0) {
            GVH groupHolder = (GVH) holder;
            onBindGroupViewHolder(groupHolder, position, group);
            if (isGroupExpanded(group)) groupHolder.expand();
            else groupHolder.collapse();
        } else {
            onBindChildViewHolder((CVH) holder, position, group, at[1]);
        }
    }

    /** {group index, child index or -1 for the group row} of a flat position. */
    private int[] locate(int flatPosition) {
        int position = flatPosition;
        for (int g = 0; g < groups.size(); g++) {
            if (position == 0) return new int[]{g, -1};
            position--;
            int children = isGroupExpanded(groups.get(g)) ? groups.get(g).getItemCount() : 0;
            if (position < children) return new int[]{g, position};
            position -= children;
        }
        throw new IndexOutOfBoundsException("position " + flatPosition);
    }

    private int flatPositionOf(ExpandableGroup group) {
        int position = 0;
        for (ExpandableGroup g : groups) {
            if (g == group) return position;
            position += 1 + (isGroupExpanded(g) ? g.getItemCount() : 0);
        }
        return -1;
    }
}
