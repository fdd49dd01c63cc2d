/*
 * A NodeList with no nodes: length zero, and item returns null for any index.
 */
package com.obrono.plugins.lockpoint;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class EmptyNodeList implements NodeList {
	public final Node item(int in_x) {
		return null;
	}
	public final int getLength() { return 0; }
}
