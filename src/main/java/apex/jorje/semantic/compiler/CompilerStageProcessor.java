package apex.jorje.semantic.compiler;

import apex.jorje.semantic.exception.UnexpectedCodePathException;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;

import java.util.Collection;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;

/**
 * Class that handles processing {@link CodeUnit}s from stage to stage. Basically, consolidates the
 * logic needed to keep our queues and statuses in sync.
 */
class CompilerStageProcessor {

    private final CompilerContext compilerContext;

    /**
     * Map so we can keep track of which {@link CodeUnit}s are at which stage. Note that these queues
     * don't encompass CodeUnit's that are actively being worked on at any particular stage due to
     * the block in {@link #processFirstStage}.
     */
    private final Map<CompilerStage, Queue<CodeUnit>> stagesToUnits;

    /**
     * The stages currently being processed, most recent first; used to report the current stage.
     */
    private final Deque<CompilerStage> currentStages;

    CompilerStageProcessor(CompilerContext compilerContext) {
        this.compilerContext = compilerContext;
        this.stagesToUnits = createStageToUnitMap();
        this.currentStages = Queues.newArrayDeque();
    }

    private static Map<CompilerStage, Queue<CodeUnit>> createStageToUnitMap() {
        EnumMap<CompilerStage, Queue<CodeUnit>> stagesToUnits = new EnumMap<>(CompilerStage.class);
        for (CompilerStage stage : CompilerStage.values()) {
            // One queue per stage, created up front, so get never returns null for any stage; the
            // map itself is made immutable below.
            stagesToUnits.put(stage, Queues.newLinkedBlockingQueue());
        }
        return Maps.immutableEnumMap(stagesToUnits);
    }

    /**
     * So that we track all {@link CodeUnit}s through callback even if they are added at any time to
     * the compiler.
     */
    void addUnit(CodeUnit unit) {
        // The callback is told about the unit before it is queued at WAITING, and this holds for
        // units added while stages are being processed.
        compilerContext.getCompilerProgressCallback().addUnit(unit);
        stagesToUnits.get(CompilerStage.WAITING).add(unit);
    }

    void addUnits(Collection<CodeUnit> units) {
        compilerContext.getCompilerProgressCallback().addUnits(units);
        stagesToUnits.get(CompilerStage.WAITING).addAll(units);
    }

    CompilerStage getCurrentStage() {
        // peek returns null on an empty deque, and that null becomes EMIT here.
        Optional<CompilerStage> current = Optional.ofNullable(currentStages.peek());
        // When no stage is being processed, EMIT is reported.
        return current.map(CompilerStage::getPrevious).orElse(CompilerStage.EMIT);
    }

    boolean allUnitsEmitted() {
        return allUnitsAtStage(CompilerStage.EMIT);
    }

    @VisibleForTesting
    boolean allUnitsAtStage(CompilerStage atStage) {
        Objects.requireNonNull(atStage, "stage provided was null");

        // Queues at atStage and later are never inspected; units that have already moved beyond
        // atStage still count as having reached it.
        for (CompilerStage stage : CompilerStage.values()) {
            if (atStage == stage) {
                return true;
            }
            // Stages are scanned in declaration order, so a unit left in any earlier stage's queue
            // means not every unit has reached atStage.
            if (!stagesToUnits.get(stage).isEmpty()) {
                return false;
            }
        }

        // Reached only if atStage is not among CompilerStage.values(), which the null check above
        // rules out for any real constant.
        throw new UnexpectedCodePathException();
    }

    /**
     * Basically, drives the majority of the compiler work.
     *
     * @param atStage the {@link CompilerStage} all units should be advanced to; for
     * {@link CompilerStage#WAITING} nothing is processed
     */
    void processToStage(CompilerStage atStage) {
        Objects.requireNonNull(atStage, "stage provided was null");

        // Each call gets its own LocalContext, and the finally below pops it even when a stage
        // operation throws, so nested calls leave the stack balanced.
        compilerContext.getLocalContexts().push(new CompilerContext.LocalContext());
        try {
            //noinspection StatementWithEmptyBody
            while (processFirstStage(atStage)) {
                // Ok, on to the next loop iteration, just keep going ... we are trying to advance the
                // first stage.
            }
        } finally {
            compilerContext.getLocalContexts().pop();
        }
    }

    private boolean processFirstStage(CompilerStage atStage) {
        // WAITING is the first stage, so no unit ever needs advancing to reach it.
        if (atStage == CompilerStage.WAITING) {
            return false;
        }

        CompilerStage[] values = CompilerStage.values();
        for (CompilerStage stage : values) {
            if (stage == atStage) {
                // All earlier stages are empty, so every unit has reached atStage.
                return false;
            }
            if (!stagesToUnits.get(stage).isEmpty()) {
                // Only one unit is advanced per call; the caller loops, so every step rescans from
                // the earliest stage and work that adds units to earlier queues is picked up
                // first.
                CodeUnit unitToProcess = stagesToUnits.get(stage).poll();

                // We keep track of all stages we are currently at, this handles the case where one
                // stage triggers work on another stage.
                CompilerStage nextStage = stage.getNext();

                // Pushed before the operation runs so that getCurrentStage reports the stage being
                // produced, and nested processing pushes on top of it.
                currentStages.push(nextStage);
                try {
                    compilerContext.getCompilerProgressCallback()
                        .reportProgress(unitToProcess, nextStage.name());
                    nextStage.getOperation().invoke(compilerContext, unitToProcess);
                } finally {
                    currentStages.pop();
                }

                // The unit is queued at nextStage only after its operation returns; if the
                // operation throws, the unit has already been polled and ends up in no queue.
                stagesToUnits.get(nextStage).add(unitToProcess);

                return true;
            }
        }

        // atStage is one of the values, so the loop always returns before getting here.
        throw new UnexpectedCodePathException();
    }
}
