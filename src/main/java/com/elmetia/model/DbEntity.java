package com.elmetia.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 数据库实体接口
 */
public interface DbEntity
{
	/**从数据库游标初始化对象*/
	public void loadFromCursor(Cursor cursor);
	/**将对象自身转换为ContentValues对象*/
	public ContentValues toContentValues();
	/**判断对象自身是否有效*/
	public boolean isValid();
}
