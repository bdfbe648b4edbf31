/*
 * Maps each declaration kind a compiled unit can hold (class, enum, interface, trigger, property,
 * field, method) to the display string it gets, through one overloaded print per AST node type.
 */
package apex.jorje.lsp.api.utils;

import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;

/**
 * The names declarations get in the document outline.
 */
public interface SymbolPrinter {

    /**
     * Overloads are picked by the argument's static type, so a caller holding a general node must
     * cast it to one of these classes first.
     */
    String print(UserClass userClass);

    String print(UserEnum userEnum);

    String print(UserInterface userInterface);

    String print(UserTrigger userTrigger);

    String print(Property property);

    String print(Field field);

    String print(Method method);
}
