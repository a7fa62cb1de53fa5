/*
 * Marks a stored news item read locally, reports it as read to the server with the inherited
 * token, then deletes it locally. If the request throws, the item stays stored but marked read.
 */
package com.lorlavia.app.commands;

import com.lorlavia.app.data.EmptyResponse;
import com.lorlavia.app.news.MarkNewsReadRequest;
import com.lorlavia.app.storage.news.NewsStorage;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

public class DeleteRecordCommand extends AuthenticatedCommand<EmptyResponse> {

    private long recordId;

    public DeleteRecordCommand(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public EmptyResponse call() throws ExceptionWithErrorCode {
        NewsStorage.markRead(recordId);
        new MarkNewsReadRequest(getToken(), recordId).call();
        NewsStorage.deleteById(recordId);
        return null;
    }
}
