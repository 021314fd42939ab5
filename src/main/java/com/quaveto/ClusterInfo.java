package com.quaveto;

/**
 * Snapshot of one cluster of similar images: count ids, then the representative in ids[count].
 */
public class ClusterInfo
{
	public int count;
	public int representativeId;
	public int[] ids;

	public ClusterInfo(int idsLength)
	{
		ids = new int[idsLength];
	}
}
