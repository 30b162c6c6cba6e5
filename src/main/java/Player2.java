import java.util.Enumeration;
import java.util.Vector;

/**
 * A player controlling a group of units, driven by a state machine.
 */
public class Player2 implements Listener {
	/**
	 * A list of all initialized players.
	 */
	private static Vector registry = new Vector();
	
	/**
	 * Stores the player who still has units to move.
	 * When null, this indicates that all players are done
	 * moving units.
	 */
	private static Player2 activePlayer = null;
	
	/**
	 * Creates a player and registers it.
	 * @param battle The battlefield the player acts on.
	 * @return A reference to the player.
	 */
	public static Player2 create(Battlefield battle) {
		Player2 answer = new Player2(battle);
		registry.addElement(answer);
		return answer;
	}
	
	/**
	 * Activates the first registered player on team zero.
	 */
	public static void activateFirst() {
		// Players registered before the first team-zero player get no turn in this round, because
		// tick only moves forward through the registry.
		activePlayer = null;
		for (int i = 0; i < registry.size(); ++i) {
			Player2 p = (Player2)registry.elementAt(i);
			if (p.getTeam() != 0)
				continue;
			activePlayer = p;
			activePlayer.beginTurn();
			break;
		}
	}
	
	/**
	 * Retrieves an enumeration of every player.
	 * @return The enumeration.
	 */
	public static Enumeration getAll() {
		return registry.elements();
	}
	
	/**
	 * Retrieves a count of the players registered.
	 * @return The count.
	 */
	public static int count() {
		return registry.size();
	}
	
	/**
	 * Finds a unit among all players.
	 * @param id The id of the unit to search for.
	 * @return The unit found, or null.
	 */
	public static Unit findUnit(int id) {
		for (Enumeration e = registry.elements(); e.hasMoreElements();) {
			for (Enumeration u = ((Player2)e.nextElement()).getUnits(); u.hasMoreElements();) {
				Unit unit = (Unit)u.nextElement();
				if (unit.id != id)
					continue;
				return unit;
			}
		}
		return null;
	}
	
	/**
	 * Removes a unit from all players.
	 * @param unit The unit to remove.
	 */
	public static void removeUnitFromAll(Unit unit) {
		// Every player's removeUnit runs, so the unit's owner is cleared even by players that
		// never held it.
		for (Enumeration e = registry.elements(); e.hasMoreElements();) {
			Player2 p = (Player2)e.nextElement();
			p.removeUnit(unit);
		}
	}
	
	/**
	 * Clears any current path-finding variables, so as to
	 * save memory.
	 */
	public static void clearPathCaches() {
		// Dropping the lists frees their rows * cols entries. The next findPath allocates them
		// again.
		openList = null;
		closedList = null;
		pathStep = null;
		if (path != null) {
			path.removeAllElements();
			path = null;
		}
	}
	
	/**
	 * Removes all players from the static list.
	 */
	public static void clearAll() {
		activePlayer = null;
		registry.removeAllElements();
	}

	/**
	 * Determines if all players are finished with their turn.
	 * @return true if all players are finished; false if otherwise.
	 */
	public static boolean
	isFinished() {
		return activePlayer == null;
	}
	
	/**
	 * Advances the current player's move.
	 * @param elapsed Time elapsed, in milliseconds.
	 */
	public static void
	tick(long elapsed) {
		if (activePlayer == null) {
			return;
		}
		// Players on team 1 never move their units and are passed over on the tick after they
		// become active. Turn order is registry order.
		if (!activePlayer.isTurnOver() && activePlayer.getTeam() != 1) {
			//The active player moves its units one after the other.
			activePlayer.advanceUnit(elapsed);
		} else {
			//We are done with the currently active player;
			//advance to the next one.
			int index = registry.indexOf(activePlayer);
			++index;
			// After the last registered player, activePlayer becomes null and isFinished reports
			// true.
			if (index < registry.size()) {
				activePlayer = ((Player2)registry.elementAt(index));
				activePlayer.beginTurn();
			} else {
				activePlayer = null;
			}
		}
	}
	
	
	
	/**
	 * A list of all units this player controls.
	 */
	private Vector units;
		
	/**
	 * The battlefield.
	 */
	private Battlefield battlefield;
	
	/**
	 * The currently selected unit.
	 */
	private Unit selectedUnit;
	
	/**
	 * The currently targeted unit, if any.
	 */
	private Unit targetUnit;
	
	/**
	 * The player's team.
	 */
	private int team;
	
	/**
	 * Used to compute a direction for enemy units.
	 */
	private byte [][] threatMap;
	
	/**
	 * The different possible states of the player's input options,
	 * which double as listeners to events.
	 */
	private TransitionMap
		stateMove,
		stateSelect,
		stateAttack,
		stateTarget,
		stateAbility,
		stateWait,
		stateEnd;
	
	/**
	 * The different possible transition events.
	 */
	private Object
		evIdle,
		evMove,
		evAttack,
		evStrike,
		evAbility,
		evRetreat,
		evFinish;
	
	/**
	 * The player's state machine.
	 */
	private StateMachine stateMachine;

	/**
	 * Time accumulated since the last step of the selected unit.
	 */
	private long moveClock;
	/**
	 * The pause between steps and actions, in milliseconds.
	 */
	private long delay;
	
	/**
	 * Counts failed attempts to find a target.
	 */
	private int idleCount;
	
	/**
	 * Initializes this player.
	 */
	private Player2(Battlefield battle) {
		moveClock = 0;
		delay = 0;
		idleCount = 0;
		
		this.selectedUnit = null;
		this.battlefield = battle;
		units = new Vector();
		team = 0;
		// The map is sized to the battlefield at construction and indexed [row][column], matching
		// Unit.row and Unit.column.
		threatMap = new byte[this.battlefield.getRowCount()][this.battlefield.getColumnCount()];
		
		stateMove = new TransitionMap();
		stateSelect = new TransitionMap();
		stateAttack = new TransitionMap();
		stateTarget = new TransitionMap();
		stateAbility = new TransitionMap();
		stateWait = new TransitionMap();
		stateEnd = new TransitionMap();
		
		evIdle = new Object();
		evMove = new Object();
		evAttack = new Object();
		evStrike = new Object();
		evAbility = new Object();
		evRetreat = new Object();
		evFinish = new Object();
		
		// stateEnd has no outgoing transitions, so only beginTurn leaves it.
		stateSelect.putTarget(evMove, stateMove);
		stateSelect.putTarget(evAttack, stateAttack);
		stateSelect.putTarget(evAbility, stateAbility);
		stateSelect.putTarget(evFinish, stateEnd);
		
		stateMove.putTarget(evAttack, stateAttack);
		stateMove.putTarget(evIdle, stateSelect);
				
		stateAbility.putTarget(evIdle, stateSelect);
		
		stateAttack.putTarget(evMove, stateMove);
		stateAttack.putTarget(evStrike, stateTarget);
		stateAttack.putTarget(evIdle, stateSelect);
				
		stateTarget.putTarget(evRetreat, stateWait);
		stateTarget.putTarget(evMove, stateMove);
		stateTarget.putTarget(evIdle, stateSelect);
				
		stateWait.putTarget(evMove, stateMove);
		stateWait.putTarget(evIdle, stateSelect);
		
		stateMachine = new StateMachine(this);
	}
	
	/**
	 * Sets this player's team, as an integer.
	 * @param value The team identifier.
	 */
	public void
	setTeam(int value) {
		team = value;
	}
	
	/**
	 * Returns this player's team, as an integer.
	 * @return The team, as an integer.
	 */
	public int
	getTeam() {
		return team;
	}
	
	/**
	 * Add a unit to this player.
	 * @param unit The unit to add.
	 */
	public void
	addUnit(Unit unit) {
		// owner links the unit to this player, and removeUnit clears it.
		unit.owner = this;
		units.addElement(unit);
	}
	
	/**
	 * Removes a single unit from this player.
	 * @param unit The unit to remove.
	 */
	public void
	removeUnit(Unit unit) {
		unit.owner = null;
		units.removeElement(unit);
	}
	
	/**
	 * Gets the unit count.
	 * @return The unit count.
	 */
	public int
	getUnitCount() {
		return units.size();
	}
	
	/**
	 * Returns an enumeration of the units.
	 * @return The enumeration.
	 */
	public Enumeration
	getUnits() {
		return units.elements();
	}
	
	/**
	 * Begins a turn for this player.
	 */
	public void beginTurn() {
		stateMachine.setState(stateSelect);
	}
	
	/**
	 * Determines whether this player is finished moving.
	 * @return <code>true</code> if this player's turn has ended.
	 */
	public boolean isTurnOver() {
		return stateMachine.getState() == stateEnd;
	}
	
	/**
	 * Advances the move clock for animating this player's unit.
	 * @param elapsed Time elapsed, in milliseconds.
	 */
	public void
	advanceUnit(long elapsed) {
		moveClock += elapsed;
		
		/* Direction codes indexed by (row offset + 1, column offset + 1). */
		int [][] dirMap = {
			{1, 0, 3},
			{2, -1, 5},
			{4, 7, 6},
		};
		
		stateMachine.update(elapsed);
		
		TransitionMap state = stateMachine.getState();
		if (state == stateMove) {
			/* Pause between steps while the unit is visible. */
			if (battlefield.isVisible(selectedUnit.row, selectedUnit.column)) {
				battlefield.centerOn(selectedUnit.row, selectedUnit.column);
				delay = 500;
			} else {
				delay = 0;
			}
			
			
			if (moveClock > delay) {
				moveClock -= delay;
				// Steps are taken from the end of path, where the step next to the unit is kept.
				// Each step needs charge above zero.
				if (path.size() > 0 && selectedUnit.getCharge() > 0) {
					/* Take the next step along the path. */
					byte [] p = (byte [])path.lastElement();
					path.removeElement(p);
					
					int verticalDiff = p[0] - selectedUnit.row;
					int horizontalDiff = p[1] - selectedUnit.column;
					// A step more than one square away falls outside dirMap and is skipped, but it
					// has already been removed from the path.
					try {
						battlefield.moveUnit(selectedUnit, dirMap[verticalDiff + 1][horizontalDiff + 1]);
					} catch (ArrayIndexOutOfBoundsException e) {
						// do nothing
					}
					battlefield.clearOverlay();
					battlefield.markMoves(selectedUnit);
				} else if (selectedUnit.getCharge() >= 5) {
					// A charge of at least 5 pays for one attack, the amount stateWait deducts.
					stateMachine.handleEvent(evAttack);
				} else {
					stateMachine.handleEvent(evIdle);
				}
			}
		} else if (state == stateWait) {
			// The unit waits for every running animation to finish before it moves on.
			if (battlefield.animations.size() == 0) {
				stateMachine.handleEvent(evMove);
			}
		}
	}
	
	/**
	 * Clears the threatMap.
	 */
	public void clearThreatMap() {
		for (int i = 0; i < threatMap.length; ++i)
			for (int j = 0; j < threatMap[i].length; ++j)
				threatMap[i][j] = 0;
	}
	
	/**
	 * Fills the threat map according to the given mode.
	 * @param computeMode 1 to mark enemy threats; 2 to also mark
	 * squares next to cover.
	 */
	public void computeThreatsFor(int computeMode) {
		switch (computeMode) {
			case 1:
				markEnemyThreat();
				break;
			case 2:
				markAttackRange();
				break;
		}
	}
	
	/**
	 * Updates the threat map with the squares around
	 * all enemy units.
	 */
	public void markEnemyThreat() {
		for (Enumeration e = registry.elements(); e.hasMoreElements();) {
			Player2 p = (Player2)e.nextElement();
			if (p == this)
				continue;
			for (Enumeration u = p.getUnits(); u.hasMoreElements();) {
				Unit unit = (Unit)u.nextElement();
				// Units of kind 14 are ignored as threats here and as targets in stateTarget.
				if (unit.kind == 14)
					continue;
				// The radius comes from the selected unit's cost, not the enemy's. With cost 2 the
				// box around each enemy is 7 by 7 squares.
				int range = selectedUnit.getCost();
				/* Go around this unit's location within the cost and one additional tile. */
				for (int i = unit.row - range - 1; i <= unit.row + range + 1; ++i) {
					for (int j = unit.column - range - 1; j <= unit.column + range + 1; ++j) {
						if (battlefield.isOutOfBounds(i, j)
							|| battlefield.isBlocked(i, j)
							|| (battlefield.hasObject(i, j) && battlefield.getObject(i, j).solid)
							|| battlefield.isOccupied(i, j)
							|| battlefield.isCover(i, j))
							continue;
						if (battlefield.isPassageBlocked(
							selectedUnit.row,
							selectedUnit.column,
							i,
							j))
							continue;
						// Each free square gains its Manhattan distance from the enemy plus one,
						// summed over all enemies. For an enemy at (5,5), square (5,8) gains 4 and
						// (5,6) gains 2.
						threatMap[i][j] += Math.abs(i - unit.row) +
							Math.abs(j - unit.column) + 1;
					}
				}
			}
		}
	}
	
	/**
	 * Marks the free squares next to cover within reach of the
	 * currently selected unit, favoring cover that lies between
	 * the square and an enemy.
	 */
	public void markAttackRange() {
		markEnemyThreat();
		// Starts from the enemy threat scores, then adds cover bonuses for cover within the unit's
		// charge in rows and columns.
		for (int i = selectedUnit.row - selectedUnit.getCharge(); i <= selectedUnit.row + selectedUnit.getCharge(); ++i) {
			for (int j = selectedUnit.column - selectedUnit.getCharge(); j <= selectedUnit.column + selectedUnit.getCharge(); ++j) {
				if (!battlefield.isCover(i, j))
					continue;
				/* Mark the free squares around this cover. */
				for (int k = i - 1; k <= i + 1; ++k) {
					for (int l = j - 1; l <= j + 1; ++l) {
						if (battlefield.isBlocked(k, l)
							|| (battlefield.hasObject(k, l) && battlefield.getObject(k, l).solid)
							|| battlefield.isOccupied(k, l)
							|| battlefield.isCover(k, l))
							continue;
						
						if (battlefield.isPassageBlocked(
							selectedUnit.row,
							selectedUnit.column,
							k,
							l))
							continue;
						// Each free square gains 1 for each adjacent cover square. It gains 5 more
						// for each enemy whose traced line from it passes through that cover.
						threatMap[k][l]++;
					}
				}
				/* Favor the squares from which the line to an enemy
				 * passes through this cover. */
				for (Enumeration ee = registry.elements(); ee.hasMoreElements();) {
					Player2 p = (Player2)ee.nextElement();
					if (p == this)
						continue;
					for (Enumeration eu = p.getUnits(); eu.hasMoreElements();) {
						Unit u = (Unit)eu.nextElement();
						for (int k = i - 1; k <= i + 1; ++k) {
							for (int l = j - 1; l <= j + 1; ++l) {
								if (k == i && l == j) {
									continue;
								} else if (!battlefield.canTrace(k, l, u.row, u.column))
									continue;
								if (u.kind == 14)
									continue;
								int [][] line = battlefield.traceLine(k, l, u.row, u.column);
								for (int m = 0; m < line.length; ++m) {
									if (line[m][0] == i && line[m][1] == j) {
										threatMap[k][l] += 5;
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Called by the state machine when a state is entered.
	 * @param state The state entered.
	 */
	public void addListener(TransitionMap state) {
		if (state == stateSelect) {
			if (units.size() > 0) {
				if (selectedUnit == null) {
					/* Initial unit selection for this player. */
					selectedUnit = (Unit)units.firstElement();
				} else {
					/* Bring up the next unit. */
					int index = units.indexOf(selectedUnit);
					index++;
					// Units act in list order. After the last one, selectedUnit is reset to null
					// so that the next turn starts from the first unit.
					if (index >= units.size()) {
						//We're finished; end our turn.
						selectedUnit = null;
						stateMachine.handleEvent(evFinish);
						return;
					}
					selectedUnit = (Unit)units.elementAt(index);
				}
				selectedUnit.reload();
				
				/* Units of kind 12 and 13 use their ability instead of moving. */
				if (battlefield.isVisible(selectedUnit.row, selectedUnit.column)) {
					battlefield.setTracking(true);
					battlefield.centerOn(selectedUnit.row, selectedUnit.column);
					if (selectedUnit.kind == 12
						|| selectedUnit.kind == 13) {
						stateMachine.handleEvent(evAbility);
					} else {
						// idleCount counts the failed target searches of the current unit only.
						idleCount = 0;
						stateMachine.handleEvent(evAttack);
					}
				} else {
					battlefield.setTracking(false);
					if (selectedUnit.kind == 12
						|| selectedUnit.kind == 13) {
						stateMachine.schedule(delay, evAbility);
					} else {
						idleCount = 0;
						stateMachine.schedule(delay, evAttack);
					}
				}
			} else {
				//We're finished.
				selectedUnit = null;
				stateMachine.handleEvent(evFinish);
			}
		} else if (state == stateMove) {
			clearThreatMap();
			// threatMode selects how the threat map is filled, and stateTarget overwrites it from
			// Unit.shieldTable. Values other than 1 and 2 leave the map all zeros.
			computeThreatsFor(selectedUnit.threatMode);
			
			battlefield.clearOverlay();
			battlefield.markMoves(selectedUnit);
			
			path = new Vector();
			pathStep = null;
			
			// Only units whose threatMode is nonzero get a path. The others keep an empty path and
			// go straight to attack or idle in advanceUnit.
			if (selectedUnit.threatMode != 0) {
				/* Head for the most threatened reachable square,
				 * preferring the nearest one on ties. */
				int maxRow = 0, maxCol = 0;
				int maxDist = Integer.MAX_VALUE;
				
				for (int i = 0; i < battlefield.getRowCount(); ++i) {
					for (int j = 0; j < battlefield.getColumnCount(); ++j) {
						if (threatMap[i][j] == 0)
							continue;
						int dist = Math.abs(selectedUnit.row - i) +
							Math.abs(selectedUnit.column - j);
						// maxRow and maxCol start at 0,0, so the first accepted square must at
						// least tie threatMap[0][0]. Ties go to the nearer square, and each
						// candidate costs a full findPath.
						if ((threatMap[maxRow][maxCol] < threatMap[i][j])
							|| (threatMap[maxRow][maxCol] == threatMap[i][j]
							    && dist < maxDist)) {
							/* Only accept squares that can be reached. */
							pathStep = findPath(
								selectedUnit.row,
								selectedUnit.column,
								i,
								j);
							if (pathStep != null) {
								maxRow = i;
								maxCol = j;
								maxDist = dist;
							}
						}
					}
				}
				// The search is run again for the chosen square because the walk-back needs
				// closedList from that square's own search. If no square was accepted, every
				// findPath call returned null, pathStep is still null and the path stays empty.
				if (maxDist != Integer.MAX_VALUE)
					pathStep = findPath(
						selectedUnit.row,
						selectedUnit.column,
						maxRow,
						maxCol);
				// The path is built by walking parent links back from the goal through closedList.
				// It therefore holds the goal first and the first step last. The start square
				// itself is never stored.
				while (pathStep != null &&
					(pathStep[0] != selectedUnit.row
					|| pathStep[1] != selectedUnit.column)) {
					path.addElement(pathStep);
					
					/* Walk back to the step's parent. */
					byte row = pathStep[4];
					byte col = pathStep[5];
					pathStep = findNode(closedList, closedCount, row, col);
					
					if (pathStep == null) {
						path.removeAllElements();
						break;
					}
				}
				
				/* Release the search lists. */
				openList = null;
				closedList = null;
			}
			moveClock = 0;
		} else if (state == stateAttack) {
			// The unit aims at its own square until stateTarget picks an enemy.
			selectedUnit.aimRow = selectedUnit.row;
			selectedUnit.aimColumn = selectedUnit.column;
			
			battlefield.setOverlay(0);
			battlefield.markTargets(selectedUnit);
			
			if (battlefield.isVisible(selectedUnit.row, selectedUnit.column)) {
				battlefield.centerOn(selectedUnit.row, selectedUnit.column);
			}
			if (selectedUnit.getCharge() >= 5) {
				stateMachine.schedule(delay, evStrike);
			} else {
				stateMachine.handleEvent(evIdle);
			}
		} else if (state == stateAbility) {
			boolean triggered = false;
			
			// Stops at the first enemy that triggers the ability. Unlike targeting, this check
			// also counts units of kind 14.
			for (Enumeration e = registry.elements(); e.hasMoreElements() && !triggered;) {
				Player2 p = (Player2)e.nextElement();
				if (p == this)
					continue;
				for (Enumeration u = p.getUnits(); u.hasMoreElements() && !triggered;) {
					Unit target = (Unit)u.nextElement();
					int rowGap, columnGap, distance;
					rowGap = selectedUnit.row - target.row;
					columnGap = selectedUnit.column - target.column;
					distance = Math.max(Math.abs(rowGap), Math.abs(columnGap));
					/* The ability triggers with a 20% chance on a
					 * visible enemy within 9 squares. */
					if (battlefield.canSee(
						selectedUnit.row,
						selectedUnit.column,
						target.row,
						target.column,
						null)
						&& distance <= 9
						&& UrbanTactics.randomBelow(100) < 20) {
						// timers[3] marks the trigger, and removeListener uses the ability when
						// this state is left.
						selectedUnit.timers[3] = 1;
						if (battlefield.isVisible(selectedUnit.row, selectedUnit.column)) {
							int [] position = new int [2];
							Battlefield.toScreen(
								selectedUnit.row,
								selectedUnit.column,
								position);
							AnimationSequence anim =
							battlefield.createAnimation(Battlefield.IMAGE_ABILITY);
							if (anim != null) {
								anim.x += position[0];
								anim.y += position[1];
								battlefield.addAnimation(anim);
							}
						}
						triggered = true;
					}
				}
			}
			stateMachine.schedule(delay, evIdle);
		} else if (state == stateTarget) {
			/* Pick the first visible enemy within the unit's range. */
			boolean found = false;
			for (Enumeration e = registry.elements(); e.hasMoreElements() && !found;) {
				Player2 p = (Player2)e.nextElement();
				if (p == this)
					continue;
				for (Enumeration u = p.getUnits(); u.hasMoreElements() && !found;) {
					Unit target = (Unit)u.nextElement();
					if (target.kind == 14)
						continue;
					int rowGap, columnGap, distance;
					rowGap = target.row - selectedUnit.row;
					columnGap = target.column - selectedUnit.column;
					// Distance is Chebyshev, meaning the larger of the row and column gaps.
					distance = Math.max(Math.abs(rowGap), Math.abs(columnGap));
					if (battlefield.canSee(
						selectedUnit.row,
						selectedUnit.column,
						target.row,
						target.column,
						null)) {
						// threatMode is reassigned for any visible enemy, even one out of
						// range, and it drives the threat mode of the next move.
						selectedUnit.threatMode = Unit.shieldTable[selectedUnit.kind];
						
						/* If distance is too great, ignore. */
						if (distance <= selectedUnit.getCost()) {
							targetUnit = target;
							found = true;
							selectedUnit.aimRow = targetUnit.row;
							selectedUnit.aimColumn = targetUnit.column;
							battlefield.setOverlay(0);
							battlefield.markTargets(selectedUnit);
							battlefield.centerOn(target.row, target.column);
							break;
						}
					}
				}
			}
			if (found)
				stateMachine.schedule(delay, evRetreat);
			else {
				// The first failed search sends the unit moving, which can return here through
				// attack and strike. The second failure ends its action.
				idleCount++;
				battlefield.setOverlay(0);
				if (idleCount > 1) {
					stateMachine.schedule(delay, evIdle);
				} else {
					stateMachine.handleEvent(evMove);
				}
			}
		} else if (state == stateWait) {
			selectedUnit.type = -2;
			
			battlefield.setOverlay(0);
			battlefield.attack(
				selectedUnit,
				targetUnit.row,
				targetUnit.column);
			/* Deduct the charge spent on the attack. */
			selectedUnit.setCharge(selectedUnit.getCharge() - 5);
		} else if (state == stateEnd) {
			battlefield.setOverlay(0);
		}
	}

	/**
	 * Called by the state machine when a state is left.
	 * @param state The state left.
	 */
	public void removeListener(TransitionMap state) {
		// Leaving the move state wipes the overlay and the threat map so that the next unit starts
		// from zeros.
		if (state == stateMove) {
			battlefield.clearOverlay();
			clearThreatMap();
		} else if (state == stateAbility) {
			if (selectedUnit.timers[3] > 0) {
				battlefield.useAbility(selectedUnit);
			}
		}
	}
	
	/* Path finding state, shared by all players. */
	private static byte [][] openList;
	/**
	 * These lists are static, so all players share them and each findPath discards the previous
	 * search.
	 */
	private static byte [][] closedList;
	
	private static int openCount;
	private static int closedCount;
	
	private static byte [] pathStep;
	private static Vector path;
	
	/**
	 * Does an A* path finding search.
	 * @param startI The row index of the start.
	 * @param startJ The column index of the start.
	 * @param goalI The row index of the goal.
	 * @param goalJ The column index of the goal.
	 * @return The goal node, or null if no path exists.
	 */
	public byte []
	findPath(int startI, int startJ, int goalI, int goalJ) {
		int i, j;
		int numRows, numCols;
		
		numRows = battlefield.getRowCount();
		numCols = battlefield.getColumnCount();
		// All arrays are dimensioned to the max path possible length.
		openList = new byte [numRows * numCols][6];
		closedList = new byte [numRows * numCols][6];
		
		openCount = 0;
		closedCount = 0;
		
		// Every node gets the start-to-goal Manhattan distance as h, so F differs between nodes
		// only by g. Coordinates and costs are stored as bytes, so they must stay within 127.
		byte [] startNode = createNode((byte)startI,
			(byte)startJ,
			(byte)0,
			(byte)(Math.abs(goalI - startI) + Math.abs(goalJ - startJ)));
		byte [] bestNode;
		
		openCount = addNode(openList, openCount, startNode);
		/* Main loop of A* algorithm */
		while (true) {
			bestNode = findBestOpen(openList, openCount);
			// Removal runs before the null check. On an empty list removeNode still decrements,
			// which leaves openCount at -1 until the next search resets it.
			openCount = removeNode(openList, openCount, bestNode); 
								
			/* If open list is empty, then no path exists. */
			if (bestNode == null) {
				break;
			}
			/* If current node is goal node, then a path was found. */
			else if ((bestNode[0] == goalI) && (bestNode[1] == goalJ)) {
				break;
			}
			/* Path has not yet been found, so examine adjacent nodes */
			else {
				byte [] newNode;
				byte [] match;
				/* Generate and examine adjacent nodes */
				for (i = -1; i <= 1; i++) {
					for (j = -1; j <= 1; j++) {
						/* Row or column of this square is out of bounds */
						if (((bestNode[0] + i) < 0) ||
							((bestNode[1] + j) < 0) ||
							((bestNode[0] + i) >= numRows) ||
							((bestNode[1] + j) >= numCols)) {
							continue;
						/* This is not a valid square to consider */
						} else if ((i == 0) && (j == 0)) {
							continue;
						} else if (battlefield.isBlocked((bestNode[0] + i),
							(bestNode[1] + j))) {
							continue;
						} else if (battlefield.isOccupied((bestNode[0] + i),
							(bestNode[1] + j))) {
							continue;
						} else if (battlefield.isCover((bestNode[0] + i),
							(bestNode[1] + j))) {
							continue;
						} else if (battlefield.hasObject((bestNode[0] + i), (bestNode[1] + j))
							&& battlefield.getObject(
							(bestNode[0] + i),
							(bestNode[1] + j)).solid) {
							continue;
						}
						/* The passage to this square is obstructed. */
						if (battlefield.isPassageBlocked(
								bestNode[0],
								bestNode[1],
								(bestNode[0] + i),
								(bestNode[1] + j))) {
							continue;
						/* Diagonal moves are not allowed. */
						} else if ((Math.abs(i) + Math.abs(j)) > 1) {
							continue;
						} else {
							/* Adjacent node is a valid square to consider. */
							newNode = createNode((byte)(bestNode[0] + i),
								(byte)(bestNode[1] + j),
								(byte)(bestNode[2] + 1),
								(byte)(Math.abs(goalI - startI) + Math.abs(goalJ - startJ)));
							// The parent coordinates let the walk-back in stateMove follow the
							// route through closedList.
							newNode[4] = bestNode[0];
							newNode[5] = bestNode[1];
							
							match = findNode(openList, openCount, newNode[0], newNode[1]);
							if (match != null) {
								/* There's already an open list node at this square */
								if (match[2] + match[3] > newNode[2] + newNode[3]) {
									/* Update data for the open list node */
									openCount = removeNode(openList, openCount, match);
									openCount = addNode(openList, openCount, newNode);
								}
							} else {
								match = findNode(closedList, closedCount, newNode[0], newNode[1]);
								// A cheaper route to a closed square replaces that square in the
								// closed list but does not reopen it.
								if (match != null) {
									/* There's a closed list node at this square */
									if (match[2] + match[3] > newNode[2] + newNode[3]) {
										/* Update data for the closed list node */
										closedCount = removeNode(closedList, closedCount, match);
										closedCount = addNode(closedList, closedCount, newNode);
									}
								} else {
									/* There's no current list at this square */
									openCount = addNode(openList, openCount, newNode);
								}
							}
							
						}
					}
				}
				/* Place the current square on the closed list */
				closedCount = addNode(closedList, closedCount, bestNode);
			}
		}
		
		// Returns the goal node on success, or null once the open list is exhausted.
		return bestNode;
	}
	
	/**
	 * Creates a new path finding node.
	 * @param i The row index.
	 * @param j The column index.
	 * @param g The movement cost from the start.
	 * @param h The heuristic estimate of the remaining distance.
	 * @return A 6-tuple with the above values, along with -1 for the
	 * indices of the node's parent.
	 */
	public byte []
	createNode (byte i, byte j, byte g, byte h) {
		byte [] newNode = new byte [6];
		
		newNode[0] = i;
		newNode[1] = j;
		newNode[2] = g;
		newNode[3] = h;
		newNode[4] = (byte)-1;
		newNode[5] = (byte)-1;
		
		return newNode;
	}
	
	/**
	 * Retrieves the path finding node with the least F.
	 * @param openList The open list.
	 * @param openCount The length of the open list.
	 * @return A reference to the open list node with the least F.
	 */
	public byte []
	findBestOpen(byte [][] openList, int openCount) {
		byte [] bestNode;
		
		bestNode = null;
		for (int i = 0; i < openCount; i++) {
			if (i == 0) {
				bestNode = openList[i];
			} else {
				// The strict comparison keeps the earliest-listed node when F values tie.
				if ((openList[i][2] + openList[i][3]) <
								(bestNode[2] + bestNode[3])) {
					bestNode = openList[i];
				}
			}
		}
		return bestNode;
	}
	
	/**
	 * Adds a path finding node to a list.
	 * @param list The list to which the node shall be added
	 * @param elements The number of elements in the list.
	 * @param node The node.
	 * @return The new number of elements.
	 */
	public int
	addNode(byte [][] list, int elements, byte [] node) {
		// There is no bounds check. The capacity is rows times columns, allocated in findPath.
		list[elements] = node;
		elements++;
		return elements;
	}
	
	/**
	 * Removes a node from a list.
	 * @param list The list from which the node shall be removed.
	 * @param elements The number of elements in the list.
	 * @param node The node.
	 * @return The new number of elements.
	 */
	public int
	removeNode(byte [][] list, int elements, byte [] node) {
		int i, j;
		
		for (i = 0; i < elements; i++) {
			if (list[i] == node) {
				// Later nodes shift down to close the gap. The count is decremented even if the
				// node was not found.
				for (j = i; j < (elements - 1); j++) {
					list[j] = list[j + 1];
				}
			}
		}
		elements--;
		return elements;
	}
	
	/**
	 * Finds a node for a given row and column.
	 * @param list The list in which to search.
	 * @param elements The length of the list.
	 * @param i The target row index.
	 * @param j The target column index.
	 * @return The node found, or null.
	 */
	public byte []
	findNode(byte [][] list, int elements, int i, int j) {
		for (int k = 0; k < elements; k++) {
			if ((list[k][0] == i) &&
				(list[k][1] == j)) {
				return list[k];
			}
		}
		return null;
	}

}
