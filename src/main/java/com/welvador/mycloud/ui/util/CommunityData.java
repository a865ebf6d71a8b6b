/*
 * A name and statistic pair shown in one community list row.
 */
package com.welvador.mycloud.ui.util;

public class CommunityData {
	
	public String name 		= "";
	public String statistic	= "";
	
	public CommunityData(String _name, String _statistic){
		name 		= _name;
		statistic   = _statistic;
	}
}
