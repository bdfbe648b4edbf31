package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import com.google.common.collect.ImmutableList;

import org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Optional;

/**
 * A block of statements, with its own scope of local variables. A single statement standing as a
 * loop or branch body is wrapped in one, and a missing body gives an empty block with no location.
 */
public class BlockStatement extends Statement {
    private final List<Statement> statements;
    private final Location loc;
    private final LocalVariableScope locals;

    private BlockStatement(Builder builder) {
        super(builder.definingNode);
        // Each block gets a fresh scope, so a local declared here is not seen by sibling blocks.
        this.locals = new LocalVariableScope();
        Stmnt stmnt = builder.stmnt;
        if (stmnt == null) {
            // A missing body gives an empty block with no location.
            this.loc = Locations.NONE;
            this.statements = ImmutableList.of();
        } else if (stmnt instanceof Stmnt.BlockStmnt) {
            Stmnt.BlockStmnt block = (Stmnt.BlockStmnt) stmnt;
            this.loc = block.loc;
            this.statements = AstNodes.get().createStatements(this, block.stmnts);
        } else {
            // A lone statement is wrapped and takes its own location as the block's.
            this.loc = Locations.from(stmnt);
            this.statements = ImmutableList.of(AstNodes.get().create(this, stmnt));
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Statement> getStatements() {
        return statements;
    }

    /**
     * The locals declared directly in this block.
     */
    public LocalVariableScope getLocals() {
        return locals;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Pushed before the visitor runs and popped in finally, so the scope stays balanced if a
        // visitor throws.
        scope.push(this);
        try {
            // A false result skips the children, but visitEnd still runs.
            if (visitor.visit(this, scope)) {
                for (Statement statement : statements) {
                    statement.traverse(visitor, scope);
                }
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            for (Statement statement : statements) {
                statement.validate(symbols, scope);
            }
            // Invalid statements make the block invalid too, so the failure reaches the enclosing
            // nodes.
            if (scope.getErrors().isInvalid(statements)) {
                scope.getErrors().markInvalid(this);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        statements.forEach(statement -> statement.emit(emitter));
    }

    /**
     * Emits the block, or a NOP when it holds no code, so a try range around it is never empty.
     */
    void emitNonEmpty(Emitter emitter) {
        // Nested empty blocks count as empty, so { {} } emits a single NOP.
        if (isEmpty()) {
            emitter.emit(loc, Opcodes.NOP);
        }
        emit(emitter);
    }

    /** Whether the block emits no code: it holds nothing but empty blocks. */
    private boolean isEmpty() {
        // allMatch is true on an empty stream, so a block with no statements is empty.
        return statements.stream()
                .allMatch(statement -> statement instanceof BlockStatement && ((BlockStatement) statement).isEmpty());
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public boolean canCompleteNormally() {
        // The first statement that cannot complete decides. An empty block completes normally.
        for (Statement statement : statements) {
            if (!statement.canCompleteNormally()) {
                return false;
            }
        }
        return true;
    }

    @Override
    boolean hasJump(Class<? extends Statement> jumpType) {
        // A jump anywhere inside, nested blocks included, counts for the block.
        return statements.stream().anyMatch(statement -> statement.hasJump(jumpType));
    }

    /**
     * Builds a block from a block statement, or from an optional single statement.
     */
    public static final class Builder {
        private AstNode definingNode;
        private Stmnt stmnt;

        private Builder() {
        }

        public Builder setDefiningNode(AstNode definingNode) {
            this.definingNode = definingNode;
            return this;
        }

        public Builder setStmnt(Stmnt.BlockStmnt stmnt) {
            this.stmnt = stmnt;
            return this;
        }

        public Builder setStmnt(Optional<Stmnt> stmnt) {
            // An empty Optional leaves stmnt null, which builds an empty block.
            this.stmnt = stmnt.orElse(null);
            return this;
        }

        public BlockStatement build() {
            return new BlockStatement(this);
        }
    }
}
