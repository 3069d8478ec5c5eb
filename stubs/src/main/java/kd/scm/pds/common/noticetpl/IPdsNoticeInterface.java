// Stand-in for the maker's notice template plug-in: the content of a notice made from its template.
package kd.scm.pds.common.noticetpl;

public interface IPdsNoticeInterface {
    /** The template's rich text with the placeholders filled from the context's bill. */
    String decorateContent(PdsNoticeTplContext context);
}
