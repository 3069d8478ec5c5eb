// TEMP
// Stand-in for the host platform's tree node (owned by the data side; this copy only lets the form side compile).
package kd.bos.entity.tree;

public class TreeNode {
    private final String parentid;
    private final String id;
    private final String text;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }
}
