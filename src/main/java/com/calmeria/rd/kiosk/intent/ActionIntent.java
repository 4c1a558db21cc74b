/*
 * Holds a named action with an argument count, an instance id and an optional array of variable
 * names, and can be serialized.
 */
package com.calmeria.rd.kiosk.intent;

import java.io.Serializable;

public class ActionIntent implements Serializable {
	public String ActName;
	public int argn;
	public int inst_id = 0;
	public String ArgvVarNameList[] = null;

	public ActionIntent(String actName) {
		ActName = actName;
		argn = 0;
	}

	public ActionIntent(String actName, int args, int id, String[] vname) {
		ActName = actName;
		argn = args;
		inst_id = id;
		ArgvVarNameList = vname;
	}
}
