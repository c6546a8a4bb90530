package obrolio.search.mydoc;

import obrolio.model.mydoc.Note;

import org.hibernate.search.indexes.interceptor.EntityIndexingInterceptor;
import org.hibernate.search.indexes.interceptor.IndexingOverride;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoteInterceptor implements EntityIndexingInterceptor<Note> {
    private static final Logger logger = LoggerFactory.getLogger(NoteInterceptor.class);

    @Override
    public IndexingOverride onAdd(Note entity) {
        return IndexingOverride.APPLY_DEFAULT;
    }

    @Override
    public IndexingOverride onUpdate(Note entity) {
        // Unlike Doc and Ebook, a Note is reindexed on update, but only when isModified() is true.
        if(entity.isModified()) {
            return IndexingOverride.APPLY_DEFAULT;
        } else {
            return IndexingOverride.SKIP;
        }
    }

    @Override
    public IndexingOverride onDelete(Note entity) {
        return IndexingOverride.APPLY_DEFAULT;
    }

    @Override
    public IndexingOverride onCollectionUpdate(Note entity) {
        // Collection changes go through the same isModified() check.
        return onUpdate(entity);
    }
}
