/*
 * Reads a book's table of contents from the asset comparative/books/<bookId>/fihrist.txt, where
 * each line holds "::"-separated fields, and turns it into FihristItem objects. getFihristTree
 * nests these items into a TreeNode tree by depth, in file order. The other helpers work on that
 * tree: one finds the node for an item by anchor and book id, and one builds a " / "-joined label
 * path from a node up to the root.
 */
package com.zenlario.risaleinur.service;

import android.text.TextUtils;

import com.zenlario.risaleinur.App;
import com.zenlario.risaleinur.model.FihristItem;
import com.unnamed.b.atv.model.TreeNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FihristService {

    /**
     * Example with depths 1, 2, 2, 1, 3 in file order. The first 1 goes under root and the 2 goes
     * under it. The next 2 climbs back to that 1. The second 1 climbs to root. The 3 is deeper, so
     * it becomes a direct child of the second 1.
     */
    public static TreeNode getFihristTree(String bookId) {
        TreeNode root = TreeNode.root();

        List<FihristItem> fihristList = getFihristList(bookId);
        TreeNode lastTreeNode = root;

        // Starting at -1 makes the first item a child of root whatever its depth.
        int lastDepth = -1;

        for (FihristItem fihristItem :
                fihristList) {
            TreeNode treeNode = new TreeNode(fihristItem);

            if (fihristItem.getDepthLevel() <= lastDepth) {
                // need to go back to appropriate parent: the nearest node shallower than this item,
                // or root. A jump of several levels nested only one, so levels are not counted.
                while (lastTreeNode != root && ((FihristItem) lastTreeNode.getValue()).getDepthLevel() >= fihristItem.getDepthLevel()) {
                    lastTreeNode = lastTreeNode.getParent();
                }
                lastTreeNode.addChild(treeNode);

            } else {
                lastTreeNode.addChild(treeNode);
            }

            lastDepth = fihristItem.getDepthLevel();
            lastTreeNode = treeNode;
        }

        return root;
    }

    /**
     * Walks up to the root, whose parent is null, prepending each label and a separator. For C
     * under B under A, this builds "A / B / C / ", and the trailing " / " is then cut off.
     */
    public static String getFihristPathOfFihristNode(TreeNode fnode, boolean isOtherLang) {
        StringBuilder path = new StringBuilder();

        while (fnode.getParent() != null) {
            path.insert(0, " / ");

            path.insert(0, isOtherLang ? ((FihristItem)fnode.getValue()).getLabelOther() : ((FihristItem)fnode.getValue()).getLabelTR());
            fnode = fnode.getParent();
        }

        return path.toString().substring(0, path.toString().lastIndexOf(" / "));
    }

    /**
     * Depth-first, pre-order search that returns the first node whose anchor id and book id both
     * match. The root's null value is skipped.
     */
    public static TreeNode findNodeInFihristTree(TreeNode root, FihristItem searchedFihristItem) {
        if (root == null) return null;


        if (root.getValue() != null && ((FihristItem) root.getValue()).getAnchorId().equals(searchedFihristItem.getAnchorId())) {
            if (((FihristItem) root.getValue()).getBookId().equals(searchedFihristItem.getBookId()))
            return root;
        }

        TreeNode result = null;
        for (TreeNode treeNode : root.getChildren()) {
            result = FihristService.findNodeInFihristTree(treeNode, searchedFihristItem);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    public static List<FihristItem> getFihristList(String bookId) {
        List<FihristItem> fihristList = new ArrayList<FihristItem>();

        try (BufferedReader br = new BufferedReader (new InputStreamReader(App.getContext().getAssets().open("comparative/books/"+ bookId + "/fihrist.txt"), "UTF-8"))) {
            String line;

            while ((line = br.readLine()) != null) {
                String[] fihristParts = TextUtils.split(line, "::");

                // Lines with fewer than four fields or an empty depth or anchor field are skipped
                // silently.
                if (fihristParts.length >= 4 && !fihristParts[0].equals("") && !fihristParts[1].equals("")) {
                    // The depth field is trimmed, its first character is dropped, and the rest is
                    // parsed as an integer. A non-numeric rest throws NumberFormatException, which
                    // is not caught here.
                    int depthLevel = Integer.parseInt(fihristParts[0].trim().substring(1));
                    String anchorId = fihristParts[1].trim();
                    String labelTR_withUnderscores = fihristParts[2].trim();
                    String labelTR = fihristParts[2].trim().replace("_", "");
                    // Counts the underscores stripped from the Turkish label; for example,
                    // "__Giriş" gives the label "Giriş" and a count of 2.
                    int underscoresCount = labelTR_withUnderscores.length() - labelTR.length();
                    String labelOther = fihristParts[3].trim();

                    FihristItem item = new FihristItem(bookId, anchorId, labelTR, labelOther, depthLevel, underscoresCount);
                    fihristList.add(item);
                }
            }
        }
        catch (IOException e) {
            // On an IOException, such as a missing file, the items parsed so far are returned,
            // which is an empty list when the file cannot be opened.
            e.printStackTrace();
        }

        return fihristList;
    }
}
