/*
 * Turns declaration nodes into the short labels shown for symbols, reading only their resolved
 * type, field and method infos. Every type goes through typeName, so a missing type prints as an
 * empty string instead of failing, and simpleName keeps only the last dotted segment of an Apex
 * name.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Identifier;
import apex.jorje.lsp.api.utils.SymbolPrinter;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.stream.Collectors;

/**
 * Prints types by their simple name, methods as {@code name(Type, Type) : ReturnType} (constructors
 * without the return type), fields and properties as {@code name : Type}, and triggers as
 * {@code Name on Target}.
 */
public class StandardSymbolPrinter implements SymbolPrinter {

    @Override
    public String print(UserClass userClass) {
        return simpleName(userClass.getDefiningType());
    }

    @Override
    public String print(UserEnum userEnum) {
        return simpleName(userEnum.getDefiningType());
    }

    @Override
    public String print(UserInterface userInterface) {
        return simpleName(userInterface.getDefiningType());
    }

    @Override
    public String print(UserTrigger userTrigger) {
        String name = simpleName(userTrigger.getDefiningType());
        // A trigger with a missing or empty target prints as its name alone; otherwise the
        // target's identifiers are joined with dots, so OrderTrigger on target [Account] prints
        // "OrderTrigger on Account".
        if (userTrigger.getTargetName() == null || userTrigger.getTargetName().isEmpty()) {
            return name;
        }
        return name + " on " + userTrigger.getTargetName().stream().map(Identifier::getValue).collect(Collectors.joining("."));
    }

    @Override
    public String print(Property property) {
        return property.getFieldInfo().getName() + " : " + typeName(property.getFieldInfo().getType());
    }

    @Override
    public String print(Field field) {
        return field.getFieldInfo().getName() + " : " + typeName(field.getFieldInfo().getType());
    }

    @Override
    public String print(Method method) {
        MethodInfo info = method.getMethodInfo();
        // Constructors are labelled by the defining type's simple name and get no return type
        // below; other methods use their canonical name.
        String name = info.isConstructor() ? simpleName(info.getDefiningType()) : info.getCanonicalName();
        // The joining prefix and suffix are written even with no parameters, so foo taking Integer
        // and String and returning Boolean prints "foo(Integer, String) : Boolean", and foo with
        // none prints "foo() : Boolean".
        String signature = info.getParameterTypes().stream()
            .map(StandardSymbolPrinter::typeName)
            .collect(Collectors.joining(", ", name + "(", ")"));
        return info.isConstructor() ? signature : signature + " : " + typeName(info.getReturnType());
    }

    private static String simpleName(TypeInfo type) {
        String name = typeName(type);
        // With no dot, lastIndexOf gives -1 and the whole name is kept; "Outer.Inner" becomes
        // "Inner".
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static String typeName(TypeInfo type) {
        return type == null ? "" : type.getApexName();
    }
}
