/*
 * Holds one push item as public mutable fields and moves it between a Bundle, a copy and a refresh
 * through assign. Identity rests on id alone: equals and hashCode compare only id, so two items
 * with the same id match even when their content differs. getKey and imageKey derive string keys
 * from the type and id, and bigImagePath joins a unit's big-image directory with bigImgId.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

public final class PushData {
	public long id;
	public String title;
	public String content;
	public String url;
	public String filepath;
	public String packageName;
	public String fullContent;
	public String md5Img;
	public String md5ImgBig;
	public String md5File;
	public int version;
	public long imgId;
	public long bigImgId;
	public int type = 0;
	/**
	 * These package-private flags are set by no constructor but the Bundle and copy paths; only
	 * hasDisplay is carried through a Bundle or a copy, so isResUpdate and isLocked reset to false
	 * on either.
	 */
	boolean isResUpdate = false;
	boolean hasDisplay = false;
	boolean isLocked = false;
	
	/**
	 * Stored in a Bundle under "extime" rather than under the field name.
	 */
	public long expireTime = 0;
	public String belongPkg;
	
	public PushData() {
		
	}
	
	/**
	 * Sets every field but filepath and the flags, so filepath stays null until set directly.
	 */
	public PushData( long id, int type, long imgId, long bigImgId, String title, String content, String url, String pkgName, int version, 
			String fullContent, String md5img, String md5imgbig, String md5file, long exTime, String belongPkg ) {
		this.id = id;
		this.type = type;
		this.imgId = imgId;
		this.title = title;
		this.content = content;
		this.url = url;
		this.packageName = pkgName;
		this.version = version;
		this.bigImgId = bigImgId;
		this.fullContent = fullContent;
		this.md5File = md5file;
		this.md5Img = md5img;
		this.md5ImgBig = md5imgbig;
		this.expireTime = exTime;
		this.belongPkg = belongPkg;
	}
	
	/**
	 * Several keys differ from the field names ("bigimgId", "fullcontent", "md5file", "md5img",
	 * "md5imgbig", "extime") and must stay in step with getBundle; a missing key yields the Bundle
	 * default of 0, null or false.
	 */
	public PushData( Bundle b ) {
		id = b.getLong( "id" );
		title = b.getString( "title" );
		content = b.getString( "content" );
		url = b.getString( "url" );
		filepath = b.getString( "filepath" );
		packageName = b.getString( "packageName" );
		version =  b.getInt( "version" );
		imgId = b.getLong( "imgId" );
		type = b.getInt( "type" );
		bigImgId = b.getLong( "bigimgId" );
		fullContent = b.getString( "fullcontent" );
		md5File = b.getString( "md5file" );
		md5Img = b.getString( "md5img" );
		md5ImgBig = b.getString( "md5imgbig" );
		hasDisplay = b.getBoolean( "hasDisplay" );
		expireTime = b.getLong( "extime" );
		belongPkg = b.getString( "belongPkg" );
	}
	
	/**
	 * Copies field by field, so String fields are shared, which is harmless since Strings are
	 * immutable.
	 */
	public PushData( PushData src ) {
		id = src.id;
		title = src.title;
		content = src.content;
		url = src.url;
		filepath = src.filepath;
		imgId = src.imgId;
		type = src.type;
		packageName = src.packageName;
		version = src.version;
		bigImgId = src.bigImgId;
		fullContent = src.fullContent;
		md5File = src.md5File;
		md5Img = src.md5Img;
		md5ImgBig = src.md5ImgBig;
		hasDisplay = src.hasDisplay;
		expireTime = src.expireTime;
		belongPkg = src.belongPkg;
	}
	
	/**
	 * For id 42 this gives "img:42", or "bigimg:42" when isBigImg is true.
	 */
	public final String imageKey( boolean isBigImg ) {
		return ( isBigImg ? "bigimg:" : "img:" ) + id;
	}
	
	/**
	 * Refreshes content like the full constructor but leaves id, filepath and the flags as they
	 * are, so the item keeps its identity.
	 */
	public final void assign( int type, long imgId, long bigImgId, String title, String content, String url, String pkgName, int version, 
			String fullContent, String md5img, String md5imgbig, String md5file, long exTime, String belongPkg ) {
		this.type = type;
		this.imgId = imgId;
		this.title = title;
		this.content = content;
		this.url = url;
		this.packageName = pkgName;
		this.version = version;
		this.bigImgId = bigImgId;
		this.fullContent = fullContent;
		this.md5Img = md5img;
		this.md5ImgBig = md5imgbig;
		this.md5File = md5file;
		this.expireTime = exTime;
		this.belongPkg = belongPkg;
	}
	
	/**
	 * No separator is inserted, e.g. bigImgId 7 gives bigImgDir followed by "7.png".
	 */
	public final String bigImagePath( PushPkgUnit dc ) {
		return dc.bigImgDir + bigImgId + ".png";
	}
	
	/**
	 * Types 4 and 5 share the fixed key "update" regardless of id; types 2 and 3 give "download:"
	 * plus id, e.g. "download:42"; any other type gives the bare id, e.g. "42".
	 */
	public final String getKey() {
		String key = "";
		if( type == 5 || type == 4 ) {
			key = "update";
		} else {
			if( type == 2 || type == 3 ) {
				key = "download:";
			}
			
			key += id;
		}
		
		return key;
	}
	
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ ( id >>> 32 ));
		return result;
	}

	@Override
	public final boolean equals( Object obj ) {
		if( this == obj ) return true;
		if( obj == null ) return false;
		// The exact class check keeps equality symmetric; list.remove on a PushData then removes
		// the first entry with the same id.
		if( getClass() != obj.getClass() ) return false;
		PushData other = (PushData) obj;
		if( id != other.id ) return false;
		return true;
	}

	public final long getId() {
		return this.id;
	}
	
	/**
	 * Keys mirror the Bundle constructor, so a round trip restores every field except isResUpdate
	 * and isLocked.
	 */
	public final Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putLong( "id", id );
		bundle.putString( "title", title );
		bundle.putString( "content", content );
		bundle.putString( "url", url );
		bundle.putString( "filepath", filepath );
		bundle.putString( "packageName", packageName );
		bundle.putInt( "version", version );
		bundle.putLong( "imgId", imgId );
		bundle.putInt( "type", type );
		bundle.putLong( "bigimgId", bigImgId );
		bundle.putString( "fullcontent", fullContent );
		bundle.putString( "md5img", md5Img );
		bundle.putString( "md5imgbig", md5ImgBig );
		bundle.putString( "md5file", md5File );
		bundle.putBoolean( "hasDisplay", hasDisplay );
		bundle.putLong( "extime", expireTime );
		bundle.putString( "belongPkg", belongPkg );
		return bundle;
	}

	@Override
	public final String toString() {
		return "PushData [id=" + id + ", title=" + title + ", content=" + content + ", url=" + url + ", filepath=" + filepath
				+ ", packageName=" + packageName + ", fullContent=" + fullContent + ", md5Img=" + md5Img + ", md5ImgBig=" + md5ImgBig 
				+ ", md5File=" + md5File + ", version=" + version + ", imgId=" + imgId + ", bigimgId=" + bigImgId + ", type=" + type 
				+ ", isResUpdate=" + isResUpdate + ", expireTime=" + expireTime + ", belongPkg=" + belongPkg + "]";
	}

	/**
	 * Lists the type values 1 to 6; the manager reads per-type lists for 4, 5 and 6, and getKey
	 * groups 2/3 and 4/5.
	 */
	public static final int typeCodes[] = { 1, 2, 3, 4, 5, 6, };

}
