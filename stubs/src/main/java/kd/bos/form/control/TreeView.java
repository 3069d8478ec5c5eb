// Stand-in for the host platform's tree view: the nodes shown, the focused node, the expanded node ids and the
// node-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.Listeners;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new Listeners<>();
    private TreeNode focusNode;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> nodes) {
        this.nodes.addAll(nodes);
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
        focusNode = null;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        focusNode = node;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

    /** The user clicks the node of this id. */
    public void clickNode(Object nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        listeners.forEach(l -> l.treeNodeClick(e));
    }
}
