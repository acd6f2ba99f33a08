// Stand-in of the platform's PropTreeBuildOption: how FormTreeBuilder builds a field tree (the defaults only).
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
}
