package com.privavik.pulse2.common.ui.providers;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * A convenience object holder for a set of installable units that will be
 * presented as one row in the table.
 * 
 */
public class GroupedInstallableUnitHolder {

    final private Collection<IInstallableUnit> items;
    private Collection<IInstallableUnit> unmodItems;
    private IInstallableUnit anyItem;

    /**
     * Creates new holder for the given items
     * 
     * @param items
     */
    public GroupedInstallableUnitHolder(Collection<IInstallableUnit> items) {
        // A null collection fails here with a NullPointerException. An empty one is rejected
        // because anyItem needs at least one element.
        if (items.size() == 0) {
            throw new IllegalArgumentException("items cannot be empty");
        }
        // The set copy drives equals and hashCode, so order and duplicates are ignored and later
        // changes to the passed collection do not alter them.
        this.items =  new HashSet<IInstallableUnit>(items);
        // This is a view of the passed collection, so it keeps that collection's order and
        // duplicates.
        this.unmodItems = Collections.unmodifiableCollection(items);
        // This is the first unit in the passed collection's iteration order.
        this.anyItem=items.iterator().next();
    }

    /**
     * @return unmodifiable collection of items
     */
    public Collection<IInstallableUnit> getUnmodifiableItems() {
        return unmodItems;
    }

    /**
     * @return any item from items for indicative information
     */
    public IInstallableUnit getAnyItem() {
        return anyItem;
    }

    /**
     * Hashing uses only the unit set. This matches equals, so holders with the same units in any
     * order are equal.
     */
    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final GroupedInstallableUnitHolder other = (GroupedInstallableUnitHolder) obj;
        return items.equals(other.items);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
