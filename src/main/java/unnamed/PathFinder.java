package unnamed;

import java.util.Vector;

/** Shortest walks over the map's tiles (GameCanvas.loadMapArea). */
public class PathFinder {
    /**
     * A breadth-first search from (startRow, startCol) to (row, col) over grid[col][row], where a
     * tile above 0 is walkable. Returns the steps as int[]{row, col}, the first step first and the
     * goal last; empty when the goal is the start or cannot be reached.
     */
    public static Vector findPath(int[][] grid, int row, int col, int startRow, int startCol) {
        int cols = grid.length;
        int rows = grid[0].length;
        // from[i] is the tile the search reached tile i from, -1 while unreached
        int[] from = new int[cols * rows];
        for (int i = 0; i < from.length; i++) {
            from[i] = -1;
        }
        int start = startRow * cols + startCol;
        int goal = row * cols + col;
        int[] queue = new int[from.length];
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        from[start] = start;
        while (head < tail && from[goal] < 0) {
            int tile = queue[head++];
            int r = tile / cols;
            int c = tile % cols;
            for (int d = 0; d < 4; d++) {
                int nr = r + (d == 0 ? -1 : d == 1 ? 1 : 0);
                int nc = c + (d == 2 ? -1 : d == 3 ? 1 : 0);
                if (nr < 0 || nr >= rows || nc < 0 || nc >= cols || grid[nc][nr] <= 0) {
                    continue;
                }
                int next = nr * cols + nc;
                if (from[next] < 0) {
                    from[next] = tile;
                    queue[tail++] = next;
                }
            }
        }
        Vector path = new Vector();
        if (from[goal] < 0) {
            return path;
        }
        for (int tile = goal; tile != start; tile = from[tile]) {
            path.insertElementAt(new int[] {tile / cols, tile % cols}, 0);
        }
        return path;
    }
}
