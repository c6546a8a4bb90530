/*
 * Converts between an ebook-author link and a display string. toString follows the link's "author"
 * relation to the Author and shows its first localized name entry. fromString builds a new
 * EbookAuthor, Author and single AuthorI18N chain, then fills the name fields by splitting the
 * text on spaces.
 */
package obrolio.gui.mydoc.ebook;

import java.util.ArrayList;
import java.util.List;

import obrolio.gui.mydoc.MydocMain;
import obrolio.model.common.StringConverter;
import obrolio.model.ebook.Author;
import obrolio.model.ebook.AuthorI18N;
import obrolio.model.ebook.EbookAuthor;

public class AuthorConverter implements StringConverter<EbookAuthor> {

    @Override
    public String toString(EbookAuthor ebookAuthor) {
        if (ebookAuthor == null) {
            return null;
        }
        Author author = (Author) ebookAuthor.getRelation("author").getTarget();
        if (author == null) {
            return null;
        }

        // Only the first localized entry is shown; an empty list makes List.get throw
        // IndexOutOfBoundsException.
        AuthorI18N i18n = author.getAuthorI18nList().get(0);
        return i18n.toString();
    }

    @Override
    public EbookAuthor fromString(String name) {
        EbookAuthor ebookAuthor = new EbookAuthor();
        Author author = new Author();
        AuthorI18N i18n = new AuthorI18N();
        List<AuthorI18N> authorI18nList = new ArrayList<>();
        authorI18nList.add(i18n);
        author.setAuthorI18nList(authorI18nList);
        ebookAuthor.getRelation("author").setTarget(author);
        // The split is on single spaces, so "Jan  Novak" with two spaces gives three parts with an
        // empty middle name. Four or more parts store the localized error text as the first name.
        String[] parts = name.split(" ");
        if (parts.length == 1) {
            //accept at least one word
            i18n.setFirstName(parts[0]);

        } else if (parts.length == 2) {
            i18n.setFirstName(parts[0]);
            i18n.setLastName(parts[1]);
        } else if (parts.length == 3) {
            i18n.setFirstName(parts[0]);
            i18n.setMiddleName(parts[1]);
            i18n.setLastName(parts[2]);
        } else {
            i18n.setFirstName(MydocMain.rb.getString("EBOOK_AUTHOR_PARSING_ERROR"));
        }

        return ebookAuthor;
    }
}
