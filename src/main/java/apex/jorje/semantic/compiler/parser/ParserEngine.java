/*
 * Turns Apex source text into a ParserOutput by running a case-insensitive character stream
 * through ApexLexer and ApexParser, then handing the parser to a ParserWorker that produces the
 * CompilationUnit. Exactly two engines exist, one per Type, and get returns one of them. parse
 * packs the body, version, hidden-token behavior and SOQL parser choice into a SourceVersion key.
 * The NAMED engine looks that key up in one of two loading caches, picked by isFileBased, while
 * the ANONYMOUS engine parses afresh on every call. On a cache miss the loader calls NAMED's
 * getParseTree, so cached trees always come from the named worker.
 */
package apex.jorje.semantic.compiler.parser;

import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.parser.impl.ApexLexer;
import apex.jorje.parser.impl.ApexParser;
import apex.jorje.parser.impl.CaseInsensitiveReaderStream;
import apex.jorje.parser.impl.HiddenTokenDecorator;
import apex.jorje.parser.impl.TokenSourceDecorator;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.UnexpectedCodePathException;
import apex.jorje.services.Version;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.TokenStream;

/**
 * ParserEngine is a caller-side abstraction around the internals of type parsing.
 * <p>
 * Under normal operation, users of this API probably only need to use the {@link #parse(SourceFile)}
 */
public class ParserEngine {

    /**
     * Enumeration for general parser types, static object that are kept alive to enable caching of
     * parse trees across compilations.
     */
    public enum Type {
        ANONYMOUS,
        NAMED,
    }

    public enum HiddenTokenBehavior {
        COLLECT_COMMENTS,
        IGNORE,
    }

    public enum SoqlParserType {
        OLD,
        NEW,
    }

    /**
     * Both singletons are created before the caches below; the cache loaders reach NAMED only when
     * a key is first loaded.
     */
    private static final ParserEngine ANONYMOUS = new ParserEngine(AnonymousParser.get());
    private static final ParserEngine NAMED = new ParserEngine(NamedParser.get());

    private static class SourceVersion {
        private final String sourceBody;
        private final Version version;
        private final HiddenTokenBehavior hiddenTokenBehavior;
        private final SoqlParserType soqlParserType;

        private SourceVersion(String sourceBody, Version version,
                HiddenTokenBehavior hiddenTokenBehavior, SoqlParserType soqlParserType) {
            this.sourceBody = sourceBody;
            this.version = version;
            this.hiddenTokenBehavior = hiddenTokenBehavior;
            this.soqlParserType = soqlParserType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourceBody, version, hiddenTokenBehavior, soqlParserType);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof SourceVersion)) {
                return false;
            }

            SourceVersion sourceVersion = (SourceVersion) o;

            // The key covers all four inputs, so the same body parsed with IGNORE and with
            // COLLECT_COMMENTS, or with OLD and NEW SOQL parsing, gets separate cache entries;
            // version is matched by reference.
            return Objects.equals(sourceVersion.sourceBody, sourceBody)
                    && sourceVersion.version == version
                    && sourceVersion.hiddenTokenBehavior == hiddenTokenBehavior
                    && sourceVersion.soqlParserType == soqlParserType;
        }
    }

    /**
     * Holds up to 1000 trees for sources that are not file based and drops an entry once it has
     * gone a minute without being read; callers with an equal key within that window receive the
     * same ParserOutput instance.
     */
    private static final LoadingCache<SourceVersion, ParserOutput> DATABASE_TREE_CACHE =
            CacheBuilder.newBuilder()
                    .maximumSize(1000)
                    .expireAfterAccess(1, TimeUnit.MINUTES)
                    .build(new CacheLoader<SourceVersion, ParserOutput>() {
                        @Override
                        public ParserOutput load(SourceVersion sourceVersion) {
                            return NAMED.getParseTree(sourceVersion);
                        }
                    });

    /**
     * A separate cache with the same limits, used only for file-based sources, so the two kinds
     * never evict each other's entries, and an equal key in both is parsed and stored twice.
     */
    private static final LoadingCache<SourceVersion, ParserOutput> FILE_BASED_TREE_CACHE =
            CacheBuilder.newBuilder()
                    .maximumSize(1000)
                    .expireAfterAccess(1, TimeUnit.MINUTES)
                    .build(new CacheLoader<SourceVersion, ParserOutput>() {
                        @Override
                        public ParserOutput load(SourceVersion sourceVersion) {
                            return NAMED.getParseTree(sourceVersion);
                        }
                    });

    private final ParserWorker worker;

    private ParserEngine(ParserWorker worker) {
        this.worker = worker;
    }

    public static ParserEngine get(Type type) {
        // A null type throws NullPointerException from the switch; the default branch is reached
        // only by a constant added to Type without a case here.
        switch (type) {
            case ANONYMOUS:
                return ANONYMOUS;
            case NAMED:
                return NAMED;
            default:
                throw new UnexpectedCodePathException();
        }
    }

    public ParserOutput parse(SourceFile source) {
        return parse(source, HiddenTokenBehavior.IGNORE, SoqlParserType.NEW);
    }

    public ParserOutput parse(SourceFile source,
            HiddenTokenBehavior hiddenTokenBehavior, SoqlParserType soqlParserType) {

        SourceVersion sourceVersion = new SourceVersion(source.getBody(), source.getVersion(),
                hiddenTokenBehavior, soqlParserType);
        // Check to see if we have the compilation unit cached, if so, then we can just return
        // it, otherwise we need to parse it.
        if (this == NAMED) {
            // The engine's identity, not the source, decides whether caching applies; getUnchecked
            // wraps an unchecked exception thrown while parsing in Guava's
            // UncheckedExecutionException.
            return source.isFileBased() ? FILE_BASED_TREE_CACHE.getUnchecked(sourceVersion) :
                DATABASE_TREE_CACHE.getUnchecked(sourceVersion);
        } else {
            // Anonymous parse trees are not cached.
            return getParseTree(sourceVersion);
        }
    }

    private ParserOutput getParseTree(SourceVersion sourceVersion) {
        // Wrap the source char stream in a stream that ignores case when matching strings.
        CharStream stream = CaseInsensitiveReaderStream.create(sourceVersion.sourceBody);
        ApexLexer lexer = new ApexLexer(stream);
        // With COLLECT_COMMENTS a HiddenTokenDecorator wraps the lexer to gather hidden tokens;
        // otherwise the lexer itself serves as the decorator, and either way its hidden-token map
        // goes into the output.
        TokenSourceDecorator tokenSourceDecorator = sourceVersion.hiddenTokenBehavior
                == HiddenTokenBehavior.COLLECT_COMMENTS ? new HiddenTokenDecorator(lexer) : lexer;
        TokenStream tokenStream = new CommonTokenStream(tokenSourceDecorator);
        // This is the ANTLR parser
        ApexParser parser = new ApexParser(tokenStream);
        // The version and SOQL flag are set on the parser before worker.parse is called, so they
        // are in place for the whole parse.
        parser.setVersion(sourceVersion.version);
        parser.setNewSoqlParserEnabled(sourceVersion.soqlParserType == SoqlParserType.NEW);
        CompilationUnit unit = worker.parse(parser);
        return ParserOutput.createFromAntlr(parser, lexer, unit, tokenSourceDecorator.getHiddenTokenMap());
    }
}
