/*
 * Holds one menu entry: a name, an alert count with an optional alert text, an icon id and a
 * description. It also keeps a ContentValues map of named parameters. setParams writes a value of
 * one of the supported boxed types into that map, and getPara looks one up by key as a string.
 * importParams swaps in a caller's map wholesale.
 */
package com.almezo.presidence;

import android.content.ContentValues;

import java.util.Map;

public class DataDetails {
	private int Id;
	private String menuName;
	private int msgAlert;
	/**
	 * Starts as an empty string, so getMsgAlertStr returns "" rather than null until a value is
	 * set.
	 */
	private String msgAlertString = "";
	private int IconID;
	private String description;
	
	private String tblName;
    private ContentValues params = new ContentValues();
	
	public DataDetails(String menuName,int msgAlert, int IconID,String description) {
		super();
		this.menuName = menuName;
		this.msgAlert = msgAlert;
		this.IconID = IconID;
		this.description = description;
		
	}
	
	public String getMsgAlertStr() {
		return msgAlertString;
	}
	
	public void setMsgAlertStr(String msgAlertStr) {
		this.msgAlertString = msgAlertStr;
	}

	public String getMenuName () {
		return menuName;
	}
	
	public void setMenuName (String menuName) {
		this.menuName = menuName;
	}
	
	public int getMsgAlert () {
		return msgAlert;
	}
	
	public void setMsgAlert (int msgAlert) {
		this.msgAlert = msgAlert;
	}
	
	public int getIconID () {
		return IconID;
	}
	
	public void setIconID (int IconID) {
		this.IconID = IconID;
	}
	
	public String getDescription () {
		return description;
	}
	
	public void setDescription (String description) {
		this.description = description;
	}
	
	/**
	 * Scans the entries linearly and stops at the first key equal to name. It returns null both
	 * when the key is missing and when it maps to a null value, so callers cannot tell these
	 * apart; for example, an Integer 5 comes back as "5".
	 */
	public String getPara(String name) {
        String para = null;
        for (Map.Entry<String, Object> valuePairs : params.valueSet()) {
            String key = valuePairs.getKey().toString();
            Object value = valuePairs.getValue();
            if (key.equals(name)) {
                if (value != null)
                    para = value.toString();
                break;
            }
        }
        return para;
    }

    public ContentValues getParams() {
        return params;
    }

    /**
     * Keeps the caller's ContentValues object itself, so later setParams calls write into that
     * same object.
     */
    public void importParams(ContentValues cv) {
        this.params = cv;
    }

    public void setParams(String s, Object o) {
        // Picks the matching ContentValues.put overload by runtime type, so the stored value keeps
        // its type; a null o falls to the last branch and is stored as a null value.
        if (o instanceof Integer) {
            this.params.put(s, (Integer) o);
        } else if (o instanceof String) {
            this.params.put(s, (String) o);
        } else if (o instanceof Double) {
            this.params.put(s, (Double) o);
        } else if (o instanceof Long) {
            this.params.put(s, (Long) o);
        } else if (o instanceof Float) {
            this.params.put(s, (Float) o);
        } else if (o instanceof Boolean) {
            this.params.put(s, (Boolean) o);
        } else {
            this.params.put(s, (String) o);
        }
    }
	
	
	

}
