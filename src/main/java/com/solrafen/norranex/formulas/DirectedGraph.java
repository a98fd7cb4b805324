/*
 * Holds a fixed list of Calculation vertices addressed by index, a set of outgoing edges for each
 * vertex, and an ordered list of levels of vertex indices. Edges and levels are added after
 * construction, but the vertex count never changes. addEdge and getAdjacentDown therefore expect
 * indices from 0 to size - 1, and adding an edge twice keeps one copy.
 */
package com.solrafen.norranex.formulas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DirectedGraph {
    private final List<Calculation> vertexes;
    private final int size;
    private final List<Set<Integer>> levels;
    private final HashSet<Integer>[] adj;

    DirectedGraph(List<Calculation> vertexes) {
        this.vertexes = Collections.unmodifiableList(vertexes);
        size = vertexes.size();
        levels = new ArrayList<>();
        adj = new HashSet[size];
        for (int i = 0; i < size; i++) {
            adj[i] = new HashSet<>();
        }
    }

    public void addEdge(Integer from, Integer to) {
        adj[from].add(to);
    }

    public Set<Integer> getAdjacentDown(int from) {
        // Returns the live set, so a caller that changes it changes the graph's edges.
        return adj[from];
    }

    public Calculation getVertex(int i) {
        return vertexes.get(i);
    }

    public List<Calculation> getVertexes() {
        return Collections.unmodifiableList(vertexes);
    }

    public int getSize() {
        return size;
    }

    public int getLevelsSize() {
        return levels.size();
    }

    public Set<Integer> getLevel(int i) {
        return levels.get(i);
    }

    public List<Set<Integer>> getLevels() {
        return Collections.unmodifiableList(levels);
    }
    public void addLevels(List<Set<Integer>> newLevels) {
        levels.addAll(newLevels);
    }
}
