/*
 * Splits vertex requests into load groups: a request with no incoming edge becomes this group's
 * master, one reached over a one-to-one or many-to-one edge joins this group, and any other
 * direction starts a child group with that request as master. Each request is told which group it
 * was placed in. Sorts can be attached to a group only for entities among its own requests.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.beldetia.ijc.commons.datarequest.api.RelationalDataRequest.QEdge;
import com.beldetia.ijc.commons.datarequest.api.RelationalDataRequest.VertexRequest;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * VertexRequestGroup stores VertexRequests and other VertexGroups.
 * It defines the batch load groups and children of these groups.
 * Children build separate groups when the direction type is one to many or many to many.
 */

public final class VertexRequestGroup {

    /**
     * Stays null in a group made by the no-arg constructor until a request without an incoming
     * edge is added.
     */
    private VertexRequest masterVertex;
    private final Set<VertexRequest> vertexRequests = Sets.newHashSet();
    private final Set<VertexRequestGroup> childGroups = Sets.newHashSet();
    /**
     * Insertion-ordered, so getSorts keeps the order in which sorts were added; adding an equal
     * sort again changes nothing.
     */
    private final Set<Sort> sorts = new LinkedHashSet<>();

    VertexRequestGroup() {
    }

    private VertexRequestGroup(VertexRequest vr) {
        this.masterVertex = vr;
        this.vertexRequests.add(vr);
    }

    /**
     * Matches the sort's entity id only against this group's own requests, not those of child
     * groups; with no match an IllegalArgumentException is thrown and the sort is not stored.
     */
    public void addSort(Sort sort) {
        String entId = sort.getFieldReference().getEntityId();
        boolean foundVertex = false;
        for (VertexRequest vertexRequest : vertexRequests) {
            if (entId.equals(vertexRequest.getEntity().getId())) {
                foundVertex = true;
                break;
            }
        }
        if (!foundVertex) {
            throw new IllegalArgumentException("Missing VertexRequest for field " + sort.getFieldReference());
        }

        this.sorts.add(sort);
    }

    public List<? extends Sort> getSorts() {
        return ImmutableList.copyOf(sorts);
    }

    /**
     * Copied from a hash set, so the order of the returned requests carries no meaning.
     */
    public Set<VertexRequest> getVertexRequests() {
        return ImmutableSet.copyOf(vertexRequests);
    }

    public Set<VertexRequestGroup> getChildGroups() {
        return ImmutableSet.copyOf(childGroups);
    }

    public VertexRequest getMasterVertex() {
        return masterVertex;
    }

    /**
     * Only the given request is placed; requests further along its edges must be added separately
     * to whichever group should hold them.
     */
    void addVertexRequest(VertexRequest vr) {
        Optional<QEdge> incomingEdge = vr.getIncomingEdge();
        if (incomingEdge.isPresent()) {
            DirectionType directionType = incomingEdge.get().getDirectionType();
            if (directionType.equals(DirectionType.ONE_TO_ONE)
                    || directionType.equals(DirectionType.MANY_TO_ONE)) {
                vertexRequests.add(vr);
                vr.setVertexRequestGroup(this);
            } else {
                VertexRequestGroup group = new VertexRequestGroup(vr);
                vr.setVertexRequestGroup(group);
                childGroups.add(group);
            }
        } else {
            this.masterVertex = vr;
            this.vertexRequests.add(vr);
            vr.setVertexRequestGroup(this);
        }
    }

    /**
     * The hash uses only the master request while equality also compares member requests and child
     * groups, so equal groups still hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(masterVertex);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final VertexRequestGroup other = (VertexRequestGroup) obj;
        return Objects.equal(this.masterVertex, other.masterVertex)
                && Objects.equal(this.childGroups, other.childGroups)
                && Objects.equal(this.vertexRequests, other.vertexRequests);
    }
}
