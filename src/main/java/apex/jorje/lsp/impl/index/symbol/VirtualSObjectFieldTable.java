package apex.jorje.lsp.impl.index.symbol;

import apex.common.base.Result;
import apex.common.base.VoidResult;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;

/**
 * Field table of an SObject type read from the index, found by name in any case. A faux class
 * that lists a field twice keeps the first one instead of failing the whole table.
 */
final class VirtualSObjectFieldTable extends StandardFieldTable {

    @Override
    public Result<Void> add(FieldInfo field) {
        // get looks the name up in any case. A repeated name reports success without adding, so
        // the first field wins.
        return get(field.getName()) != null ? VoidResult.of() : super.add(field);
    }
}
