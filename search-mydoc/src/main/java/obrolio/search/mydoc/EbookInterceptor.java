/*
 * Hibernate Search asks this interceptor how to index each Ebook change. Adds and deletes get the
 * default indexing. Edits to the Ebook itself or to its collections keep whatever entry was
 * written when the Ebook was first added.
 */
package obrolio.search.mydoc;

import obrolio.model.ebook.Ebook;

import org.hibernate.search.indexes.interceptor.EntityIndexingInterceptor;
import org.hibernate.search.indexes.interceptor.IndexingOverride;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 控制Ebook的索引：新增和删除时按默认处理，更新时跳过。
 *
 */
public class EbookInterceptor implements EntityIndexingInterceptor<Ebook>  {

    private static final Logger logger = LoggerFactory.getLogger(EbookInterceptor.class);

    @Override
    public IndexingOverride onAdd(Ebook entity) {
        return IndexingOverride.APPLY_DEFAULT;
    }

    @Override
    public IndexingOverride onUpdate(Ebook entity) {
        // With SKIP, the index keeps the content parsed at add time even if the Ebook's file later
        // changes.
        return IndexingOverride.SKIP;
    }

    @Override
    public IndexingOverride onDelete(Ebook entity) {
        return IndexingOverride.APPLY_DEFAULT;
    }

    @Override
    public IndexingOverride onCollectionUpdate(Ebook entity) {
        // Collection changes go through onUpdate, so a change there also affects collection
        // updates.
        return onUpdate(entity);
    }
}
