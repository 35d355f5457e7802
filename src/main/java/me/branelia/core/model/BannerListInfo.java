/*
 * Holds banner data in two levels: the outer object carries one BannerList, which pairs a list of
 * BannerInfo entries with a normal banner width and height. Both classes are Serializable, so the
 * whole tree can be serialized together.
 */
package me.branelia.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class BannerListInfo implements Serializable {
    public BannerList getBanners() {
        return banners;
    }

    public void setBanners(BannerList banners) {
        this.banners = banners;
    }
    public BannerList banners;
    /**
     * As a non-static inner class, a BannerList instance is tied to an enclosing BannerListInfo,
     * and serializing it also writes that enclosing object.
     */
    public class BannerList implements Serializable {
        public int getBanner_normal_height() {
            return banner_normal_height;
        }

        public void setBanner_normal_height(int banner_normal_height) {
            this.banner_normal_height = banner_normal_height;
        }

        public int banner_normal_height;
        public int getBanner_normal_width() {
            return banner_normal_width;
        }
        public void setBanner_normal_width(int banner_normal_width) {
            this.banner_normal_width = banner_normal_width;
        }

        public int banner_normal_width;
        public ArrayList<BannerInfo> getBanner_list () {
            return banner_list;
        }

        public void setBanner_list(ArrayList<BannerInfo> banner_list) {
            this.banner_list = banner_list;
        }

        private ArrayList<BannerInfo> banner_list;
    }

}
