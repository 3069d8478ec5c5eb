// Stand-in for the maker's table-config handler: builds the table data of a context.
package kd.scm.common.tableconfig;

public interface IPbdDataHandle {
    /** The table as JSON for the custom control: title, columns, rows, merges and cellConfigs. */
    TableResult<String> handle(TableContext context);
}
