/*
 * Reports locally stored unread news ids as read and deletes them. It then downloads the news list
 * for the device language, replaces local storage with it and records the check time.
 */
package com.lorlavia.app.commands;

import com.lorlavia.app.TheApp;
import com.lorlavia.app.data.news.NewsData;
import com.lorlavia.app.news.MarkNewsReadRequest;
import com.lorlavia.app.news.NewsListRequest;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.news.NewsStorage;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

import java.util.ArrayList;

public class FetchNewsCommand extends AuthenticatedCommand<ArrayList<NewsData>> {

    @Override
    public ArrayList<NewsData> call() throws ExceptionWithErrorCode {
        ArrayList<Long> ids = NewsStorage.getUnreadIds();
        // The mark-read request is skipped when nothing is unread.
        if (ids.size() > 0) {
            new MarkNewsReadRequest(getToken(), ids).call();
            NewsStorage.deleteByIds(ids);
        }
        // A null list leaves storage untouched, but the check time is still updated.
        ArrayList<NewsData> news = new NewsListRequest(getToken(), TheApp.getAppContext().getResources().getConfiguration().locale.getLanguage()).call();
        if (news != null) {
            NewsStorage.replaceAll(news);
        }
        GeneralPreferences.setLastNewsCheckTime(System.currentTimeMillis());
        return news;
    }
}
