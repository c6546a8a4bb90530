/*
 * Runs a search off the caller's thread. doLongJob treats the job id as the AsyncListReceiver and
 * the parameter as the MECriteria. It opens a new session for each job, and runCriteria closes it.
 * Results reach the receiver directly, so nothing is returned and success needs no action.
 */
package obrolio.logic.query;

import obrolio.common.async.CoalescedWorkerThread;
import obrolio.common.utils.CancelFlagHolder;
import obrolio.hibernate.AsyncListReceiver;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchWorkerThread extends CoalescedWorkerThread {
    @SuppressWarnings("unused")
    private static final Logger logger = LoggerFactory.getLogger(SearchWorkerThread.class);
    private final SessionFactory sf;
    public SearchWorkerThread(SessionFactory sf){
        this.sf = sf;
    }

    @Override
    public Object doLongJob(Object id, Object parameter, CancelFlagHolder cancelFlag) {
        MECriteria criteria = (MECriteria) parameter;
        criteria.runCriteria((AsyncListReceiver)id, sf.openSession(), cancelFlag);
        return null;
    }

    @Override
    public void actionOnSuccess(Object id, Object result) {
    }
}
