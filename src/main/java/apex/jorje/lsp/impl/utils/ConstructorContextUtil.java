/*
 * Decides, from text alone, whether the cursor sits in the argument list of a constructor for an
 * SObject type, and which fields that list already assigns. findConstructor scans the codeOnly
 * text for the innermost unclosed parenthesis before the cursor, matches "new TypeName" just
 * before it, and resolves that name through the compiler's symbol resolver. It keeps the type only
 * when its basic type is SOBJECT, then collects the "Name =" assignments in the arguments. Both
 * public methods repeat the whole search on each call and share no state between calls.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Identifier;
import apex.jorje.data.Identifiers;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.completions.StringCompletionActivationStrategy;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.semantic.ast.expression.ReferenceType;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.lsp4j.Position;

/**
 * Recognizes the argument list of an SObject constructor, {@code new Account(Name = 'x', |)}, where
 * only the object's field names fit.
 */
@Singleton
public class ConstructorContextUtil {
    /**
     * The $ anchor means "new" and the name must come directly before the parenthesis, apart from
     * white space. The lookbehind rejects a preceding word character or dot, so "renew (" and
     * "x.new (" do not match. Spaces around dots are allowed, so "new ns . Obj__c " captures "ns .
     * Obj__c".
     */
    private static final Pattern NEW_TYPE =
        Pattern.compile("(?i)(?<![\\w.])new\\s+([a-z_]\\w*(?:\\s*\\.\\s*[a-z_]\\w*)*)\\s*$");
    /**
     * The (?!=) lookahead skips comparisons: in "Name = 'x', Industry == y" only Name is taken,
     * because the match on "Industry =" is followed by another '='.
     */
    private static final Pattern FIELD_ASSIGNMENT = Pattern.compile("([A-Za-z_]\\w*)\\s*=(?!=)");

    private final ApexCompilerService compilerService;

    @Inject
    public ConstructorContextUtil(ApexCompilerService compilerService) {
        this.compilerService = compilerService;
    }

    public boolean isConstructorContext(Document doc, Position position) throws BadLocationException {
        return findConstructor(doc, position) != null;
    }

    /**
     * Calls back with the SObject type and the field names already given (case-insensitive set),
     * only inside such a constructor.
     */
    public void constructorContext(Document doc, Position position, BiConsumer<TypeInfo, Set<String>> callback)
        throws BadLocationException {
        Constructor constructor = findConstructor(doc, position);
        if (constructor != null) {
            callback.accept(constructor.type, constructor.usedFields);
        }
    }

    private Constructor findConstructor(Document doc, Position position) throws BadLocationException {
        int offset = StringCompletionActivationStrategy.offset(doc, position);
        String code = StringCompletionActivationStrategy.codeOnly(doc.getSource());
        int open = unmatchedOpenParen(code, offset);
        if (open < 0) {
            return null;
        }
        // Only the 256 characters before the parenthesis are matched, which bounds the regex work
        // on large files.
        Matcher matcher = NEW_TYPE.matcher(code.substring(Math.max(0, open - 256), open));
        if (!matcher.find()) {
            return null;
        }
        // White space is removed and the name is split on dots, so "ns . Obj__c" becomes the
        // identifiers ns and Obj__c.
        List<Identifier> names = Stream.of(matcher.group(1).replaceAll("\\s", "").split("\\."))
            .map(Identifiers::newIdentifier)
            .collect(Collectors.toList());
        TypeInfo type = compilerService.getSymbolResolver().lookupTypeInfoIdentifiers(null, names, ReferenceType.NONE);
        if (type == null || type.getBasicType() != BasicType.SOBJECT) {
            return null;
        }
        // Case-insensitive order makes "name" and "Name" one entry.
        Set<String> usedFields = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // The arguments are scanned from just after the parenthesis to the end found by
        // argumentsEnd, so fields typed after the cursor also count as used.
        Matcher assignment = FIELD_ASSIGNMENT.matcher(code.substring(open + 1, argumentsEnd(code, open)));
        while (assignment.find()) {
            usedFields.add(assignment.group(1));
        }
        return new Constructor(type, usedFields);
    }

    /**
     * Keeps a stack of the positions of open parentheses and returns the innermost one still open
     * at the cursor. ';', '{' and '}' clear the stack, since a statement or block boundary ends
     * any argument list. For example, in "foo(new Account(Name = bar(1), |" the parenthesis of bar
     * is pushed and popped, so the result is the one after Account.
     */
    private static int unmatchedOpenParen(String code, int offset) {
        Deque<Integer> open = new ArrayDeque<>();
        for (int i = 0; i < offset; i++) {
            char c = code.charAt(i);
            if (c == '(') {
                open.push(i);
            } else if (c == ')' && !open.isEmpty()) {
                open.pop();
            } else if (c == ';' || c == '{' || c == '}') {
                open.clear();
            }
        }
        return open.isEmpty() ? -1 : open.peek();
    }

    /**
     * The closing parenthesis of the list, or the end of the statement when it is not written yet.
     */
    private static int argumentsEnd(String code, int open) {
        // Starts at the open parenthesis itself, so its own '(' raises the depth to 1 and nested
        // calls such as "(a(b))" end only at the matching ')'.
        int depth = 0;
        for (int i = open; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            } else if (c == ';' || c == '{' || c == '}') {
                // A statement or block character reached before the matching ')' ends an argument
                // list that has not been closed yet.
                return i;
            }
        }
        return code.length();
    }

    private static final class Constructor {
        private final TypeInfo type;
        private final Set<String> usedFields;

        Constructor(TypeInfo type, Set<String> usedFields) {
            this.type = type;
            this.usedFields = usedFields;
        }
    }
}
