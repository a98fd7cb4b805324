/*
 * Orders and checks a DirectedGraph. topologicalSort groups vertex indices into levels so that
 * every edge runs from an earlier level to a later one. getCyclic returns the Calculation of a
 * vertex reached again while still on the current depth-first path, or null.
 */
package com.solrafen.norranex.formulas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class GraphUtils {

    static List<Set<Integer>> topologicalSort(DirectedGraph g) {
        List<Set<Integer>> levels = new ArrayList<>(5);
        Integer[] inDegree = getInputNodesArray(g);
        int size = g.getSize();
        // Each pass first marks every vertex of in-degree 0 as null, then places the marked ones
        // in this level and lowers their children's counts. Children freed during a pass therefore
        // wait for the next level: edges 0→1, 0→2, 1→2 give {0}, {1}, {2}.
        for (int resolved = 0, level = 0; resolved != size; ++level) {
            levels.add(new HashSet<Integer>());
            for (int i = 0; i < size; i++)
                if (inDegree[i] == 0)
                    inDegree[i] = null;
            for (int i = 0; i < size; i++) {
                if (inDegree[i] == null) {
                    levels.get(level).add(i);
                    for (Integer j : g.getAdjacentDown(i))
                        inDegree[j]--;
                    // -1 keeps a placed vertex from being chosen again in later passes.
                    inDegree[i] = -1;
                    resolved++;
                }
            }
        }
        return levels;
    }

    static Calculation getCyclic(DirectedGraph g) {
        int size = g.getSize();
        // 0 is unvisited, 1 is on the current path and 2 is finished; reaching a 1 closes a cycle.
        int[] colors = new int[size];
        for (int i = 0; i < size; i++) {
            Integer vertex = dfs(i, g, colors);
            if (vertex != null) {
                return g.getVertex(vertex);
            }
        }
        return null;
    }


    private static Integer[] getInputNodesArray(DirectedGraph g) {
        int size = g.getSize();
        Integer[] inDegree = new Integer[size];
        Arrays.fill(inDegree, 0);
        for (int i = 0; i < size; ++i)
            for (Integer j : g.getAdjacentDown(i))
                inDegree[j]++;
        return inDegree;
    }

    private static Integer dfs(int vertex, DirectedGraph g, int[] colors) {
        if (colors[vertex] == 1) {
            return vertex;
        }
        if (colors[vertex] == 2) {
            return null;
        }
        colors[vertex] = 1;
        for (Integer child : g.getAdjacentDown(vertex)) {
            Integer dfsRes = dfs(child, g, colors);
            if (dfsRes != null) {
                return dfsRes;
            }
        }
        colors[vertex] = 2;
        return null;
    }

}
