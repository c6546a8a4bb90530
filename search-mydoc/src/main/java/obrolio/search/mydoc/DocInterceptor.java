/*
 * Hibernate Search consults this interceptor before it touches the index entry of a Doc. The entry
 * is written when the Doc is added and removed when it is deleted, while later changes to the Doc
 * or to its collections leave the stored entry as it was.
 */
package obrolio.search.mydoc;

import obrolio.model.mydoc.Doc;

import org.hibernate.search.indexes.interceptor.EntityIndexingInterceptor;
import org.hibernate.search.indexes.interceptor.IndexingOverride;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 控制Doc的索引：新增和删除时按默认处理，更新时跳过。
 *
 */
public class DocInterceptor implements EntityIndexingInterceptor<Doc> {
    private static final Logger logger = LoggerFactory.getLogger(DocInterceptor.class);

    @Override
    public IndexingOverride onAdd(Doc entity) {
        return IndexingOverride.APPLY_DEFAULT;
    }

    @Override
    public IndexingOverride onUpdate(Doc entity) {
        // Because of SKIP, text indexed when the Doc was added stays in the index after the Doc
        // changes.
        return IndexingOverride.SKIP;
    }

    @Override
    public IndexingOverride onDelete(Doc entity) {
        return IndexingOverride.APPLY_DEFAULT;
    }

    @Override
    public IndexingOverride onCollectionUpdate(Doc entity) {
        // Collection changes reuse the update rule, so editing onUpdate changes both cases.
        return onUpdate(entity);
    }

}
