/*
 * Builds a tree of XML-like nodes, each with a name, a value, an attribute map, a depth and a
 * parent link. Children are added with addChildNode into a private list, and getChildren hands
 * back a copy of that list. Both finders walk that copy: findNodeByNodeName looks only at direct
 * children, while findNodesWithNodeName searches breadth-first starting from this node.
 */
package com.teltelix.cardv.entity;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlNode
{

	public ArrayList<XmlNode> children;
	public HashMap<String, String> nodeAttributesDict;
	public String nodeName;
	public String nodeValue;
	public XmlNode nodeParent;

	public int nodeDepth;
	
	private ArrayList<XmlNode> marrChild;

	
	public XmlNode getNodeParent()
	{
		return nodeParent;
	}


	public void setNodeParent(XmlNode nodeParent)
	{
		this.nodeParent = nodeParent;
		
		// Also points each child already added back at this node. Children added later through
		// addChildNode get no parent link from it.
		if (marrChild != null)
		{
			for (XmlNode xmlNode : marrChild)
			{
				xmlNode.nodeParent = this;
			}
		}
		
	}


	public ArrayList<XmlNode> getChildren()
	{
		
		// Returns null rather than an empty list when there are no children; otherwise it returns
		// a fresh copy, so callers cannot change the tree through the result.
		if (marrChild == null || marrChild.size() <= 0)
		{
			return null;
		}
		
		return new ArrayList<XmlNode>(marrChild);
	}

	/**
	 * Sets only the public children field. addChildNode, getChildren and the finders use the
	 * private list instead.
	 */
	public void setChildren(ArrayList<XmlNode> children)
	{
		this.children = children;
	}
	
	public void addChildNode(XmlNode node)
	{
		if (marrChild == null)
		{
			marrChild = new ArrayList<XmlNode>();
		}
		
		marrChild.add(node);
	}
	
	
	public XmlNode findNodeByNodeName(String nodeName)
	{
		XmlNode foundNode = null;
		
		if (!valid(getChildren()))
		{
			return foundNode;
		}
		
			for(XmlNode node : getChildren())
			{
				// A child with a null name throws here.
				if (node.nodeName.equals(nodeName))
				{
					foundNode = node;
					break;
				}
			}
		
		return foundNode;
	}
	
	public ArrayList<XmlNode> findNodesWithNodeName(String nodeName)
	{
		ArrayList<XmlNode> queue = new ArrayList<XmlNode>();
		ArrayList<XmlNode> matches = new ArrayList<XmlNode>();

		queue.add(this);
		try
		{
			while (queue.size() > 0)
			{
				XmlNode node = queue.get(0);
				// Taking from the front makes the search breadth-first, so this node comes first
				// and matches follow level by level.
				queue.remove(0);

				if (node == null)
					continue;

				// A node with a null name throws here, and the catch then returns whatever was
				// matched so far.
				if (node.nodeName.equals(nodeName))
				{
					matches.add(node);
				}

				if (node.getChildren() != null)
				{
					for (XmlNode child : node.getChildren())
					{
						queue.add(child);
					}
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return matches;
	}
	
	
	
	private boolean valid(ArrayList<XmlNode> childs)
	{
		return childs != null && childs.size() > 0;
	}
}
