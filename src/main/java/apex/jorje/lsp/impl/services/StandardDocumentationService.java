/*
 * Produces hover text for Apex symbols. getSymbolText builds a one-line signature from the symbol
 * alone. getDocumentation returns Markdown taken from the defining type's stored source, scanning
 * backwards from the member's start index.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.services.DocumentationService;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.MarkupKind;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Reads a member's documentation from the block comment written right before its declaration
 * (annotation lines in between are skipped), and prints one-line signatures.
 */
@Singleton
public class StandardDocumentationService implements DocumentationService {

    /**
     * @return the type's Apex name; {@code Type name} for a variable; {@code Return name(Type p, ...)}
     *     for a method, without the return type for a constructor
     */
    public static String getSymbolText(Either<TypeInfo, Member> symbol) {
        if (symbol.isLeft()) {
            return symbol.getLeft().getApexName();
        }
        Member member = symbol.getRight();
        if (member instanceof MethodInfo) {
            MethodInfo method = (MethodInfo) member;
            // Joining adds the brackets even to an empty stream, so a method without parameters
            // renders "()". Two parameters render as "(Integer a, String b)".
            String parameters = method.getParameters().stream()
                .map(p -> p.getType().getApexName() + " " + p.getName().getValue())
                .collect(Collectors.joining(", ", "(", ")"));
            return method.isConstructor()
                ? method.getDefiningType().getApexName() + parameters
                : method.getReturnType().getApexName() + " " + method.getCanonicalName() + parameters;
        }
        if (member instanceof Variable) {
            return ((Variable) member).getType().getApexName() + " " + member.getName();
        }
        // Members that are neither methods nor variables show only their name.
        return member.getName();
    }

    @Override
    public MarkupContent getDocumentation(Member member) {
        // When no comment is found, an empty string is still wrapped as Markdown content.
        return new MarkupContent(MarkupKind.MARKDOWN, findComment(member));
    }

    private static String findComment(Member member) {
        // Without a location, a positive line, a defining type or its code unit details, there is
        // no source to read.
        if (member.getLoc() == null || member.getLoc().getLine() <= 0 || member.getDefiningType() == null
            || member.getDefiningType().getCodeUnitDetails() == null) {
            return "";
        }
        SourceFile source = member.getDefiningType().getCodeUnitDetails().getSource();
        String body = source == null ? null : source.getBody();
        int start = member.getLoc().getStartIndex();
        // A start of 0 leaves no text above the declaration to search.
        if (body == null || start <= 0 || start > body.length()) {
            return "";
        }
        // Starts at the declaration's line and climbs over blank and annotation lines.
        int end = body.lastIndexOf('\n', start - 1) + 1;
        while (end > 0) {
            // Searching from end - 2 skips the newline that ends the previous line, so lineStart
            // is where that line begins.
            int lineStart = body.lastIndexOf('\n', end - 2) + 1;
            String line = body.substring(lineStart, end).trim();
            if (line.endsWith("*/")) {
                // end moves to just after the closing marker, so any text after it on that line is
                // dropped.
                end = lineStart + body.substring(lineStart, end).lastIndexOf("*/") + 2;
                break;
            } else if (line.isEmpty() || line.startsWith("@")) {
                end = lineStart;
            } else {
                // Any other line, such as code, means no comment sits directly above the
                // declaration.
                return "";
            }
        }
        int open = body.lastIndexOf("/*", end - 2);
        // end is 0 when the climb reached the start of the file without finding a closing marker.
        if (end == 0 || open < 0) {
            return "";
        }
        String comment = body.substring(open + 2, end - 2);
        return Arrays.stream(comment.split("\\r\\n|\\r|\\n"))
            .map(line -> line.replaceFirst("^\\s*\\*+ ?", "").trim())
            .collect(Collectors.joining("\n"))
            .trim();
    }
}
