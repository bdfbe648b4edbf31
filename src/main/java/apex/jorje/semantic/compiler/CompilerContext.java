package apex.jorje.semantic.compiler;

import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.MemberResolveVisitor;
import apex.jorje.semantic.ast.visitor.ParentVisitor;
import apex.jorje.semantic.ast.visitor.PostTypeResolveVisitor;
import apex.jorje.semantic.ast.visitor.SymbolScope;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.compiler.sfdc.CompilerProgressCallback;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The state one compile shares between its stages: the symbol resolver, the stage visitors, the
 * emitter and a stack of per-run local contexts.
 */
public class CompilerContext {
    private final ApexCompiler compiler;
    private final SymbolResolver symbolResolver;
    private final Emitter emitter;
    private final Deque<LocalContext> localContexts;
    private final AstVisitor<SymbolScope> parentVisitor;
    private final AstVisitor<SymbolScope> memberResolveVisitor;
    private final AstVisitor<SymbolScope> postTypeResolveVisitor;

    public CompilerContext(ApexCompiler compiler) {
        this.compiler = compiler;
        // The resolver is built from the compiler's input, so that input must be set before a
        // context is made. The compiler itself serves as the resolver's CompilerService.
        this.symbolResolver = new StandardSymbolResolver(compiler.getInput(), compiler);
        this.emitter = new Emitter();
        // Empty until a run pushes its context. An outer run sees its own context again only once
        // a nested run pops its entry.
        this.localContexts = new ArrayDeque<>();
        // One instance of each stage visitor per context, reused for every unit the compile
        // visits.
        this.parentVisitor = new ParentVisitor();
        this.memberResolveVisitor = new MemberResolveVisitor();
        this.postTypeResolveVisitor = new PostTypeResolveVisitor();
    }

    public SymbolResolver getSymbolResolver() {
        return symbolResolver;
    }

    public Emitter getEmitter() {
        return emitter;
    }

    public CompilerProgressCallback getCompilerProgressCallback() {
        // Read through the compiler on every call, not stored, so it follows the compiler's
        // current input.
        return compiler.getInput().getCompilerProgressCallback();
    }

    public Deque<LocalContext> getLocalContexts() {
        return localContexts;
    }

    /**
     * The hidden-token behavior and the validation settings come from the compiler, not from the
     * input.
     */
    public ParserEngine.HiddenTokenBehavior getHiddenTokensBehavior() {
        return compiler.getHiddenTokenBehavior();
    }

    public ValidationSettings getValidationSettings() {
        return compiler.getValidationSettings();
    }

    public AstVisitor<SymbolScope> getParentVisitor() {
        return parentVisitor;
    }

    public AstVisitor<SymbolScope> getMemberResolveVisitor() {
        return memberResolveVisitor;
    }

    public AstVisitor<SymbolScope> getPostTypeResolveVisitor() {
        return postTypeResolveVisitor;
    }

    /** The input's additional-pass visitor, or null when the compile has none. */
    public AstVisitor<AdditionalPassScope> getAdditionalPassVisitor() {
        return compiler.getInput().getAdditionalPassVisitor();
    }

    /**
     * The scratch state of one processToStage run; nested runs (sources attached on demand) get
     * their own. No stage keeps state here yet.
     */
    public static class LocalContext {
    }
}
