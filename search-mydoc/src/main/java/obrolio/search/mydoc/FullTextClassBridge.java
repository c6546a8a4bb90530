/*
 * Builds the Lucene document for a Note, Ebook or Doc. It finds where the entity's files live,
 * parses them through ParseUtils into plain text, and adds that text with the entity's class name.
 * One ParseContext carrying the shared static reporter serves all files parsed for one entity. If
 * the parser yields nothing, no field is added.
 */
package obrolio.search.mydoc;

import java.nio.file.Path;
import java.nio.file.Paths;

import obrolio.logic.ebook.EbookDAO;
import obrolio.logic.mydoc.DocManager;
import obrolio.logic.mydoc.NoteManager;
import obrolio.model.RelationCollection;
import obrolio.model.ebook.Ebook;
import obrolio.model.ebook.EbookFileInfo;
import obrolio.model.mydoc.Doc;
import obrolio.model.mydoc.Note;
import obrolio.search.mydoc.parser.IndexingReporter;
import obrolio.search.mydoc.parser.ParseContext;
import obrolio.search.mydoc.parser.ParseResult;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.FieldInfo;
import org.hibernate.search.bridge.FieldBridge;
import org.hibernate.search.bridge.LuceneOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FullTextClassBridge implements FieldBridge {

    private static final Logger logger = LoggerFactory.getLogger(FullTextClassBridge.class);

    /**
     * Every ParseContext built in set receives this same static reporter, so it has to be assigned
     * before indexing runs.
     */
    public static IndexingReporter reporter;

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        logger.info("FullTextClassBridge: " + value);

        // The field is tokenized for searching and also stored. It keeps term vectors with
        // positions and offsets, so a match can later be placed within the stored text.
        FieldType type = new FieldType();


        //set field property
        type.setIndexed(true);
        type.setIndexOptions(FieldInfo.IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
        type.setStored(true);
        type.setStoreTermVectors(true);
        type.setTokenized(true);
        type.setStoreTermVectorPositions(true);
        type.setStoreTermVectorOffsets(true);

        // A new context is made per call, so no parse state carries over from one entity to the
        // next.
        ParseContext context = new ParseContext(reporter);
        // A value that is none of Note, Ebook or Doc adds no fields at all.
        if(value instanceof Note) {
            Note note = (Note) value;
            Path file = NoteManager.getInstance().getPath(note);
            // parseFile returns null for extensions other than html, txt or pdf, and when parsing
            // fails; then nothing is indexed.
            ParseResult parsed = ParseUtils.parseFile(file, context);
            if(parsed == null) {
                return;
            }
            String content = parsed.getContent().toString();
            // The field names are fixed as contents and classtype, whatever name is passed in, so
            // queries and filters must use these names.
            document.add(new Field("contents", content, type));
            document.add(new Field("classtype", Note.class.getSimpleName(), type));
        } else if(value instanceof Ebook) {
            Ebook ebook = (Ebook) value;
            // The raw cast assumes the file_info relation holds EbookFileInfo targets. getTarget
            // gives an array, and only its element 0 is read below.
            RelationCollection<EbookFileInfo> fileInfos = (RelationCollection) ebook.getRelation("file_info");
            // Only the first file_info target is indexed; without one nothing is indexed.
            if(fileInfos.getTarget() == null) {
                return;
            }
            EbookFileInfo efi = fileInfos.getTarget()[0];
            Path file = Paths.get(EbookDAO.getFileFullPath(efi));
            // parseFolder accepts either a directory or a single file path; a file no parser reads
            // (e.g. epub) gives null and nothing is indexed.
            ParseResult parsed = ParseUtils.parseFolder(file, context);
            if(parsed == null) {
                return;
            }
            String content = parsed.getContent().toString();
            document.add(new Field("contents", content, type));
            document.add(new Field("classtype", Ebook.class.getSimpleName(), type));
        } else if(value instanceof Doc) {
            Doc doc = (Doc) value;
            Path docPath = DocManager.getInstance().getDocFolder(doc);
            // For a Doc folder, parseFolder walks every subfolder and returns a non-null result
            // even when no file was readable. The null check therefore only applies when the path
            // is not a directory.
            ParseResult parsed = ParseUtils.parseFolder(docPath, context);
            if(parsed == null) {
                return;
            }
            String content = parsed.getContent().toString();
            document.add(new Field("contents", content, type));
            document.add(new Field("classtype", Doc.class.getSimpleName(), type));
        }
    }

}
