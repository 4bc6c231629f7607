/*
 * Plugs the groups data into DataCollection. It loads a fresh GroupsArrayDataTree from the content
 * resolver, or parses one from a saved snapshot stream, and names the file "groups".
 */
package com.norvolin.contacts2;

import android.content.ContentResolver;

import com.norvolin.contacts2.datatree.DataCollection;
import com.norvolin.contacts2.datatree.GroupsArrayDataTree;

import java.io.DataInputStream;

/**
 * The groups of every account as one tree (type 2), reloaded from the provider and diffed like
 * the contacts collections.
 */
public class GroupsCollection extends DataCollection<GroupsArrayDataTree> {
	public static final int MAGIC = 0x6A0111BB;
	public static final int VERSION_1 = 1;

	public GroupsCollection(ContentResolver contentResolver) {
		super(contentResolver, DataCollection.TYPE_GROUPS, 0, MAGIC, VERSION_1);
	}

	@Override
	protected GroupsArrayDataTree loadData() throws Exception {
		GroupsArrayDataTree groups = GroupsArrayDataTree.load(contentResolver);
		// The tree's query number is copied into the collection as each load happens.
		setQueryNumber(groups.getQueryNumber());
		return groups;
	}

	@Override
	protected GroupsArrayDataTree parseData(DataInputStream in) {
		try {
			// Any error while parsing, even an Error, is logged and turned into null rather than
			// thrown.
			return GroupsArrayDataTree.parseSnapshot(in);
		} catch (Throwable t) {
			loge("parseData: " + t, t);
			return null;
		}
	}

	@Override
	public String getFilename() {
		return "groups";
	}
}
