/*
 * Wraps a page of comments in two nested levels: snapshot is a CommentTwo, whose comments field is
 * a CommentOne, which holds the CommentInfo list and the page cursor. A TopicInfo under res and a
 * status string sit alongside it. Reaching the list means
 * getSnapshot().getComments().getList_res(), and any step of that chain may be null.
 */
package me.branelia.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CommentList implements Serializable {
    public CommentTwo getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(CommentTwo snapshot) {
        this.snapshot = snapshot;
    }

    private CommentTwo snapshot;
    private TopicInfo res;

    public TopicInfo getRes() {
        return res;
    }

    public void setRes(TopicInfo res) {
        this.res = res;
    }

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public class CommentTwo implements Serializable {
        private CommentOne comments;

        public CommentOne getComments() {
            return comments;
        }

        public void setComments(CommentOne comments) {
            this.comments = comments;
        }
    }

        /**
         * Despite its indentation, CommentOne is declared directly inside CommentList, not inside
         * CommentTwo, so creating one needs an enclosing CommentList.
         */
        public class CommentOne implements Serializable {
            private ArrayList<CommentInfo> list_res;

            public ArrayList<CommentInfo> getList_res() {
                return list_res;
            }

            public void setList_res(ArrayList<CommentInfo> list_res) {
                this.list_res = list_res;
            }

            public String getPage_cursor() {
                return page_cursor;
            }

            public void setPage_cursor(String page_cursor) {
                this.page_cursor = page_cursor;
            }

            private String page_cursor;
        }
    }
