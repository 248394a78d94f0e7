/*
 * Region bar entry whose natural order is ascending rank.
 */
package com.valvalio.ec.unidesk.jt.models.http;

public class Horizonline4GResultItem implements Comparable<Horizonline4GResultItem>{
	//区域Id
	public String regionId;
	//区域名称
	public String regionName;
	//区域配置
	public int idtDev;
	//排名
	public int rank;
	
	/**
	 * Integer.compare cannot overflow the way subtraction can; for example, rank 2 against rank 5
	 * gives a negative result, and equal ranks give 0.
	 */
	@Override
	public int compareTo(Horizonline4GResultItem another) {
		return Integer.compare(rank, another.rank);
	}
}
