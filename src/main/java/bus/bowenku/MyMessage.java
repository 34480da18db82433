/*
 * Holds a list of CircleInfo items and prints it in toString.
 */
package bus.bowenku;

import bus.ent.CircleInfo;

import java.util.ArrayList;

public class MyMessage 
{
	public ArrayList<CircleInfo> list;

	@Override
	public String toString() {
		return "MyMessage [list=" + list + "]";
	}
}
