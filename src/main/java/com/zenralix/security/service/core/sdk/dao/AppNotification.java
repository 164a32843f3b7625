/*
 * Edits a notification settings protobuf while recording, against the message it was loaded from,
 * which category ids are new and which now have a different block flag. addCategory updates or
 * appends the category in the builder. handleAdd then classifies the id by looking it up in the
 * original message. Results are read through the underscore getters, and the working builder is
 * serialized with toByteArray.
 */
package com.zenralix.security.service.core.sdk.dao;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zenralix.security.service.core.controller.HIPSPersistProto;

import java.util.HashSet;

public class AppNotification
{
	public AppNotification(HIPSPersistProto.Notification notification)
	{
		mOriginalNotification = notification;
		mNotification = mOriginalNotification.toBuilder();
		addedCategories = new HashSet<Long>();
		removedCategories = new HashSet<Long>();
		changedCategories = new HashSet<Long>();
	}

	public AppNotification(byte[] notification) throws InvalidProtocolBufferException
	{
		this(HIPSPersistProto.Notification.parseFrom(notification));
	}

	/**
	 * Ids are matched by linear scan. A matching entry is rewritten only when its block flag
	 * differs, and an unknown id is appended as a new category.
	 */
	public void addCategory(long category, boolean block)
	{
		for (int i = 0; i < mNotification.getCategoriesCount(); ++i)
		{
			HIPSPersistProto.Notification.Category cat = mNotification.getCategories(i);
			if (cat.getId() == category)
			{
				if (block != cat.getBlock())
				{
					HIPSPersistProto.Notification.Category.Builder builder = cat.toBuilder();
					builder.setBlock(block);
					mNotification.setCategories(i, builder);
				}
				handleAdd(category, block);
				return;
			}
		}
		HIPSPersistProto.Notification.Category.Builder builder = HIPSPersistProto.Notification.Category.newBuilder();
		builder.setId(category);
		builder.setBlock(block);
		mNotification.addCategories(builder);
		handleAdd(category, block);
	}

	/**
	 * For example, if the original has id 5 unblocked, addCategory(5, true) puts 5 in
	 * changedCategories and a later addCategory(5, false) takes it out again; id 9, absent from
	 * the original, lands in addedCategories.
	 */
	private void handleAdd(long category, boolean block)
	{
		for (int i = 0; i < mOriginalNotification.getCategoriesCount(); ++i)
		{
			HIPSPersistProto.Notification.Category cat = mOriginalNotification.getCategories(i);
			if (cat.getId() == category)
			{
				// Re-adding an id that exists in the original also clears any pending removal of
				// it.
				removedCategories.remove(category);
				if (block == cat.getBlock())
					changedCategories.remove(category);
				else
					changedCategories.add(category);
				return;
			}
		}
		addedCategories.add(category);

	}

	public HIPSPersistProto.Notification toNotification()
	{
		return mNotification.build();
	}

	public byte[] toByteArray()
	{
		return toNotification().toByteArray();
	}

	/**
	 * Live sets are returned, so callers see later edits.
	 */
	public HashSet<Long> _getAddedCategories()
	{
		return addedCategories;
	}

	public HashSet<Long> _getChangedCategories()
	{
		return changedCategories;
	}

	private HashSet<Long> addedCategories;
	private HashSet<Long> removedCategories;
	private HashSet<Long> changedCategories;

	private HIPSPersistProto.Notification.Builder mNotification;
	private HIPSPersistProto.Notification mOriginalNotification;
}
