// Stand-in for the jingling image filter library: the one-key filters by label.
package cn.jingling.lib.filters;

import android.content.Context;

public class FilterFactory {
	/** An unknown label (e.g. "yuantu", the original) gives a filter that leaves the picture as it is. */
	public static OneKeyFilter createOneKeyFilter(Context context, String label) {
		if ("clfugu".equals(label)) // 复古: sepia
			return new OneKeyFilter(new float[] { .393f, .769f, .189f, 0, .349f, .686f, .168f, 0, .272f, .534f, .131f, 0 }, false, 0);
		if ("cllomoscenery".equals(label))
			return new OneKeyFilter(saturation(1.3f), false, .5f);
		if ("cmeibai".equals(label)) // 美白: brighter
			return new OneKeyFilter(scale(1.1f, 25, 1.1f, 25, 1.1f, 25), false, 0);
		if ("cmenghuan".equals(label)) // 梦幻: faded, pinkish
			return new OneKeyFilter(scale(.8f, 60, .8f, 40, .8f, 60), false, 0);
		if ("clvivid".equals(label))
			return new OneKeyFilter(saturation(1.6f), false, 0);
		if ("clweimei".equals(label)) // 唯美: soft and warm
			return new OneKeyFilter(scale(.9f, 30, .9f, 20, .9f, 10), true, 0);
		if ("cqingxin".equals(label)) // 清新: cool
			return new OneKeyFilter(scale(.9f, 0, 1f, 10, 1.1f, 20), false, 0);
		if ("cqiuse".equals(label)) // 秋色: orange
			return new OneKeyFilter(scale(1.15f, 15, 1f, 0, .75f, 0), false, 0);
		if ("cllomo".equals(label)) // LOMO: contrast and dark corners
			return new OneKeyFilter(scale(1.3f, -38, 1.3f, -38, 1.3f, -38), false, .7f);
		if ("justsmooth".equals(label))
			return new OneKeyFilter(scale(1, 0, 1, 0, 1, 0), true, 0);
		if ("hei_bai".equals(label)) // 黑白
			return new OneKeyFilter(saturation(0), false, 0);
		return new OneKeyFilter(scale(1, 0, 1, 0, 1, 0), false, 0);
	}

	private static float[] scale(float r, float ro, float g, float go, float b, float bo) {
		return new float[] { r, 0, 0, ro, 0, g, 0, go, 0, 0, b, bo };
	}

	private static float[] saturation(float s) {
		float lr = .299f * (1 - s), lg = .587f * (1 - s), lb = .114f * (1 - s);
		return new float[] { lr + s, lg, lb, 0, lr, lg + s, lb, 0, lr, lg, lb + s, 0 };
	}
}
