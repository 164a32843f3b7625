/*
 * Tracks edits to an adware record stored as a protobuf. A builder holds the working copy, while
 * the last saved message stays as the baseline. setAction records whether the action now differs
 * from that baseline, and reset discards all edits. _onSaved promotes the working copy to the new
 * baseline once it has been persisted, and toAdware and toByteArray build from the working copy.
 */
package com.zenralix.security.service.core.sdk.dao;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zenralix.security.service.core.controller.HIPSPersistProto;

import java.util.HashSet;

public class AppAdware
{
	public AppAdware(HIPSPersistProto.Adware adware)
	{
		mOriginalAdware = adware;
		mAdware = mOriginalAdware.toBuilder();
		addedIds = new HashSet<Integer>();
		removedIds = new HashSet<Integer>();
		addedPkgs = new HashSet<String>();
		removedPkgs = new HashSet<String>();
	}

	public AppAdware(byte[] adware) throws InvalidProtocolBufferException
	{
		this(HIPSPersistProto.Adware.parseFrom(adware));
	}

	public void setAction(HIPSPersistProto.Adware.Action action)
	{
		mAdware.setAction(action);
		// Compared against the baseline, so setting the action back to its saved value clears the
		// flag.
		actionChanged = action != mOriginalAdware.getAction();
	}

	public void reset()
	{
		mAdware = mOriginalAdware.toBuilder();
		actionChanged = false;
		addedIds.clear();
		removedIds.clear();
		addedPkgs.clear();
		removedPkgs.clear();
	}

	/**
	 * Call after the bytes from toByteArray are stored; rebuilding the baseline first means reset
	 * then keeps the saved edits instead of dropping them.
	 */
	public void _onSaved()
	{
		mOriginalAdware = mAdware.build();
		reset();
	}

	public HIPSPersistProto.Adware toAdware()
	{
		return mAdware.build();
	}

	public byte[] toByteArray()
	{
		return toAdware().toByteArray();
	}

	public boolean _isActionChanged()
	{
		return actionChanged;
	}

	/**
	 * Returns the live sets rather than copies; reset clears them in place.
	 */
	public HashSet<Integer> _getAddedIds()
	{
		return addedIds;
	}

	public HashSet<Integer> _getRemovedIds()
	{
		return removedIds;
	}

	public HashSet<String> _getAddedPkgs()
	{
		return addedPkgs;
	}

	public HashSet<String> _getRemovedPkgs()
	{
		return removedPkgs;
	}

	private boolean actionChanged;
	private HashSet<Integer> addedIds;
	private HashSet<Integer> removedIds;
	private HashSet<String> addedPkgs;
	private HashSet<String> removedPkgs;

	private HIPSPersistProto.Adware.Builder mAdware;
	private HIPSPersistProto.Adware mOriginalAdware;
}
