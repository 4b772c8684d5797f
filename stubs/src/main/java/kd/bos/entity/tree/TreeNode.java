// Stand-in for the host platform: a node of a tree (an org, for instance).
package kd.bos.entity.tree;

public class TreeNode {
    private final String id;
    private final String text;

    public TreeNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
