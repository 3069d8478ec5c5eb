// Stand-in for the host platform's tree node: a parent id, an id and a text.
package kd.bos.entity.tree;

public class TreeNode {
    private final String parentId;
    private final String id;
    private final String text;

    public TreeNode(String parentId, String id, String text) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
