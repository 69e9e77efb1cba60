/*
 * Runs scripted stage events. The constructor sorts every event of StageManager.stageMap into
 * static lists. update starts a chain when the active player's hit box enters a type-0 trigger
 * rectangle, and processNode runs one step of the current node per call. advance removes each
 * handled node from its list and follows the chain or resets. Speak nodes build a MenuPanel and
 * then a DialogBox, and leave nodes close them. Card nodes start an EffectPlayer that draw renders
 * until it is done. release frees the shared static data.
 */
package unnamed;

import java.util.Vector;

/**
 * Runs stage nodes, grouped by kind. A node's left is its id and its type selects the action.
 * top is the index in StageManager.stageMap.events of the next chained node, and a value of 0 or
 * less ends the chain. Most state is static, so building a new controller replaces the lists
 * shared by every instance.
 */
public final class NodeController {

    private int currentNodeId = -1;
    private int nextNodeId = -1;
    private static Vector[] slotLists = null;
    public static SpriteImage bstImage = null;
    public static TileAnimator dialog = null;
    private static SpriteImage nameImage = null;
    public static String[] textLines = null;
    public static TileAnimator pageA = null;
    public static TileAnimator pageB = null;
    public Actor owner;
    private boolean[] visited;
    /**
     * Set by a speak step. While it is set, key 2 skips ahead through the chain and processNode
     * applies effect 38.
     */
    public static boolean busy;
    private int chainNodeId = -1;
    /**
     * Position of currentNode inside the list for its type. advance removes the element at this
     * position.
     */
    private static int currentIndex = -1;
    private static SpriteFrame currentNode = null;
    private MenuPanel stepHandler = null;
    private DialogBox subHandler = null;
    EffectPlayer effect = null;
    /**
     * Set by a card node. draw keeps rendering the effect while it is set, and update clears it
     * together with finished.
     */
    private boolean pending;
    /**
     * Holds key-mask bits that checkDone waits for. A value of 0 or -1 means no key is awaited.
     */
    private int timer;
    private boolean finished;
    /**
     * Reported by isActive. It is true while a chain has paused the actors.
     */
    private boolean active;

    public NodeController(Actor owner) {
        String s[] = {"", "\u4e0a", "\u4e0b", "\u5de6", "\u53f3", "\u5de6\u4e0a", "\u53f3\u4e0a", "\u5de6\u4e0b", "\u53f3\u4e0b", "\u786e\u5b9a", "\u661f\u53f7"};
        pending = false;
        finished = false;
        timer = 0;
        active = false;
        this.owner = owner;
        // There are twelve lists, one for each type value from 0 to 11, so an event type outside
        // that range throws here.
        slotLists = new Vector[12];
        for (int i = 0; i < StageManager.stageMap.events.length; i++) {
            byte nodeId = StageManager.stageMap.events[i].type;
            if (slotLists[nodeId] == null) {
                slotLists[nodeId] = new Vector();
            }
            slotLists[nodeId].addElement(StageManager.stageMap.events[i]);
        }
        // visited is indexed by node id (left), so ids must stay below the node count.
        visited = new boolean[StageManager.stageMap.events.length];
        busy = false;
    }

    public static final int NODE_ACTION_TYPE__0            = 0;

    public static final int NODE_ACTION_TYPE__KEYMASK      = 1;

    public static final int NODE_ACTION_TYPE__SPEAK        = 2;

    public static final int NODE_ACTION_TYPE__SPEAK_GO     = 3;

    public static final int NODE_ACTION_TYPE__LEAVE        = 4;

    public static final int NODE_ACTION_TYPE__SPEAK_CARD   = 5;

    public static final int NODE_ACTION_TYPE__CHOICE_START = 6;

    public static final int NODE_ACTION_TYPE__CHOICE_STOP  = 7;

    public static final int NODE_ACTION_TYPE__NEXT         = 9;

  /**
   * Searches every list for the node whose left matches. If none matches, currentNode keeps
   * whatever static value it already had.
   */
  public final void selectNode(int nodeId) {
    int nodeid = nodeId;
    if (slotLists != null) {
      search:
      for (int i = 0; i < slotLists.length; i++) {
        if (slotLists[i] != null && slotLists[i].size() != 0) {
          for (int j = 0; j < slotLists[i].size(); j++) {
            SpriteFrame node;
            if ((node = (SpriteFrame) slotLists[i].elementAt(j)) != null && node.left == nodeid) {
              currentNode = node;
              currentIndex = j;
              break search;
            }
          }
        }
      }
    }
    // Selecting a node pauses the actors, and a step runs straight away.
    if (currentNode != null) {
      currentNodeId = currentNode.left;
      // nextNodeId carries the node's type, which processNode switches on; -1 means no node is
      // running.
      nextNodeId = currentNode.type;
      active = true;
      StageManager.pauseActors();
    }
    if (nextNodeId >= 0) {
      processNode();
    }
  }

  /**
   * Frees the static lists, text lines, pages and dialog, which every controller shares, so other
   * instances lose them too. Lists that are already empty are not cleared one by one, but the
   * whole array is dropped.
   */
  public final void release() {
    if (slotLists != null && slotLists.length > 0) {
      for (int i = slotLists.length - 1; i >= 0; i--) {
        if (GameUtils.isNotEmpty(slotLists[i])) {
          slotLists[i].removeAllElements();
          slotLists[i] = null;
        }
      }
      slotLists = null;
    }
    owner = null;
    if (textLines != null) {
      for (int i = textLines.length - 1; i >= 0; i--) {
        textLines[i] = null;
      }
      textLines = null;
    }
    if (pageB != null) {
      pageB.clear();
      pageB = null;
    }
    if (pageA != null) {
      pageA.clear();
      pageA = null;
    }
    clearHandlers();
    currentIndex = -1;
    currentNode = null;
    bstImage = null;
    nameImage = null;
    StageManager.disposeSprite(dialog);
    dialog = null;
    busy = false;
  }

  public final void update() {
    // A new trigger is sought only when the player has energy and a hit box, no node is running
    // and type-0 nodes exist. The first overlapping node wins.
    if (StageManager.getActivePlayer().getEnergy() > 0 && slotLists != null && currentNodeId < 0 && StageManager.getActivePlayer().getHitBox() != null && slotLists[0] != null && slotLists[0].size() > 0) {
      for (int i = 0; i < slotLists[0].size(); i++) {
        SpriteFrame node;
        boolean isCollided = false;
        // The trigger rectangle is taken from the node's right, bottom, offsetX and offsetY, each
        // passed through GameUtils.identity.
        if (StageManager.getActivePlayer().getHitBox() != null 
          && (isCollided = GameUtils.overlaps
            (GameUtils.identity((node = (SpriteFrame) slotLists[0].elementAt(i)).right),
             GameUtils.identity(node.bottom),
             GameUtils.identity(node.offsetX),
             GameUtils.identity(node.offsetY),
             StageManager.getActivePlayer().posX + StageManager.getActivePlayer().hitBox[0],
             StageManager.getActivePlayer().posY + StageManager.getActivePlayer().hitBox[1],
             StageManager.getActivePlayer().hitBox[2],
             StageManager.getActivePlayer().hitBox[3])
            )
        ) {
          currentNodeId = node.left;
          chainNodeId = node.top;
          nextNodeId = node.type;
          currentNode = node;
          currentIndex = i;
          // The trigger stays in list 0 until advance removes it, which happens only when
          // processNode handles it.
          visited[currentNodeId] = true;
          break;
        }
      }
    }
    // Id and type are refreshed from currentNode each call, because advance may have replaced it.
    if (currentNode != null) {
      currentNodeId = currentNode.left;
      nextNodeId = currentNode.type;
    }
    // A card effect is dropped once finished is set, which checkDone does when the awaited keys
    // are held.
    if (pending && finished) {
      pending = false;
      timer = 0;
      effect = null;
    }
    if (nextNodeId >= 0) {
      processNode();
    }
  }

  /**
   * Finds currentNode again in the list for its type by matching left, and updates currentIndex so
   * the next removal takes the right element. Earlier removals shift positions, which is why the
   * lookup is needed. With no match, both stay unchanged.
   */
  private static void findNodeIndex() {
    if (currentNode != null) {
      byte kind = currentNode.type;
      if (slotLists[kind] != null && slotLists[kind].size() > 0) {
        for (int i = 0; i < slotLists[kind].size(); i++) {
          SpriteFrame node;
          if ((node = (SpriteFrame) slotLists[kind].elementAt(i)).left == currentNode.left) {
              currentIndex = i;
              currentNode = node;
              return;
          }
        }
      }
    }
  }

  private void processNode() {
    if (busy && FeatureFlags.isPressed(2)) {
      // Skip ahead through the chained nodes of the current conversation
      do {
        chainNodeId = currentNode.top;
        if (chainNodeId > 0) {
          currentNode = StageManager.stageMap.events[chainNodeId];
          NodeController.findNodeIndex();
          nextNodeId = currentNode.type;
          currentNodeId = currentNode.left;
          chainNodeId = currentNode.top;
          if (chainNodeId > 0) {
            // After a leave node, the next node decides the outcome. A speak node continues the
            // skip. A NEXT node stops with handlers cleared and acts on the next frame, as after
            // advance, so that a stage script can see its id. Anything else also resumes entities
            // and play.
            if (nextNodeId == NODE_ACTION_TYPE__LEAVE) {
              currentNode = StageManager.stageMap.events[chainNodeId];
              NodeController.findNodeIndex();
              nextNodeId = currentNode.type;
              currentNodeId = currentNode.left;
              chainNodeId = currentNode.top;      
              if (nextNodeId != NODE_ACTION_TYPE__SPEAK) {
                if (NODE_ACTION_TYPE__NEXT == nextNodeId) {
                  clearHandlers();
                  busy = false;
                  return;
                }  
                clearHandlers();
                finished = false;
                timer = 0;
                StageManager.resumeActors();
                active = false;
                StageManager.setInputLocked(true);
                break;
              }
            }
          } else {
            // The chain ended while skipping. reset clears the node, resumes the actors and locks
            // input.
            reset();
            break;
          }
        } else {
          reset();
          break;
        }
      } while (true);
      // After skipping, the switch below still runs for the node the skip stopped on. That node is
      // -1 after a reset, which lands in default.
      busy = false;
    }
    do {
      switch (nextNodeId) {
        default:
          break;

        // Type 0 is the trigger itself. It pauses the actors and moves straight on, and the
        // chained node runs on the next call.
        case NODE_ACTION_TYPE__0:
          effect = null;
          active = true;
          StageManager.pauseActors();
          advance();
          break;

        case NODE_ACTION_TYPE__SPEAK:
          // The panel is built once per speak node and stepped on every call. The node advances
          // when step returns true.
          if (stepHandler == null) {
            stepHandler = new MenuPanel(this, currentNode);
          }
          if (stepHandler.step()) {
            advance();
          }
          if (!busy) {
            busy = true;
            break;
          }
          break;

        case NODE_ACTION_TYPE__SPEAK_GO:
          if (subHandler == null) {
            // Reads stepHandler.model.bottom, so a speak node must already have created
            // stepHandler.
            subHandler = new DialogBox(this, currentNode, stepHandler.model.bottom);
          }
          if (!subHandler.advance()) {
            break;
          }
          advance();
          break;

        case NODE_ACTION_TYPE__LEAVE:
          // Closes the panel with startClosing(1) and steps it until done. Only then are the
          // handlers dropped, busy cleared and the chain advanced. If a card node follows, the
          // actors also resume.
          stepHandler.startClosing(1);
          subHandler = null;
          if (!stepHandler.step()) {
            break;
          }
          stepHandler = null;
          busy = false;
          advance();
          if (nextNodeId == NODE_ACTION_TYPE__SPEAK_CARD) {
            StageManager.resumeActors();
            active = false;
          }
          break;

        case NODE_ACTION_TYPE__NEXT:
          // On stage type 6 this node does not advance. Node 8 moves the player 60 down, sets its
          // state to 8, applies keyMaskA and resets, and any other id waits.
          if (StageManager.getStageType() == 6) {
            if (currentNodeId == 8) {
              StageManager.player.posY += 60;
              StageManager.player.setState((byte) 8);
              StageManager.setFlagBits(GameCore.keyMaskA);
              reset();
            }
            break;
          }
          advance();

          break;

        case NODE_ACTION_TYPE__CHOICE_START:
          StageManager.resumeActors();
          // Resumes the actors, then ends the chain when top is 0 or less and advances otherwise.
          if (currentNode.top <= 0) {
            reset();
          } else {
            advance();
          }
          break;

        case NODE_ACTION_TYPE__KEYMASK:
          short flags;
          // 0x7FFF clears every flag bit. Any other value is mapped to bits, which are also stored
          // in timer for checkDone to wait on.
          if ((flags = currentNode.right) == 0x7FFF) {
            StageManager.setFlagBits(0);
          } else {
            timer = StageManager.mapFlagsToBits(flags);
            StageManager.setFlagBits(timer);
          }
          if (currentNode.top <= 0) {
            reset();
          } else {
            advance();
          }
          break;

        case NODE_ACTION_TYPE__SPEAK_CARD:
          // The effect is created once and ticked. pending keeps draw rendering it after advance
          // moves on, and finished is cleared so a fresh key press is needed.
          if (effect == null) {
            effect = new EffectPlayer(this, currentNode);
          }
          effect.tick();
          pending = true;
          finished = false;
          advance();
          break;

        case NODE_ACTION_TYPE__CHOICE_STOP:
          // Waits until checkDone sets finished from the held mask. It then sets timer to -1 so
          // checkDone stops checking, and advances.
          timer = StageManager.mapFlagsToBits(currentNode.right);
          if (effect != null) {
            effect.finish(true);
          }
          if (finished) {
            finished = false;
            timer = -1;
            effect = null;
            advance();
          }
          break;
      }
    } while (false);
    // The effect is chosen on every call: 38 while busy and 0 otherwise.
    if (busy) {
        GameCore.setEffects(0, 38);
    } else {
        GameCore.setEffects(0, 0);
    }
  }

  public final void draw(Painter g) {
    // A pending card effect keeps drawing even after the chain has ended and nextNodeId is -1.
    if (pending) {
      drawEffect(g);
    }
    if (nextNodeId >= 0) {
      if (stepHandler != null) {
        // Input is unlocked while the panel or dialog is shown, and reset locks it again.
        StageManager.setInputLocked(false);
        stepHandler.draw(g);
      }
      if (subHandler != null) {
        subHandler.render(g);
        StageManager.setInputLocked(false);
      }
      drawEffect(g);
      return;
    } else {
      return;
    }
    
  }

  public final void checkDone() {
    // finished becomes true once the keys in timer are held. A timer of 0 or -1 disables the
    // check.
    if (!finished && timer > 0 && GameCore.isKeyHeld(timer)) {
      finished = true;
    }
  }

  /**
   * Removes the current node from its type's list at currentIndex, or resets when top is 0 or
   * less. Otherwise it moves to the event at top and finds its list position. A following card
   * node has its effect cleared so that a new one gets built.
   */
  private void advance() {
    chainNodeId = currentNode.top;
    slotLists[nextNodeId].removeElementAt(currentIndex);
    if (chainNodeId > 0) {
      currentNode = StageManager.stageMap.events[chainNodeId];
      NodeController.findNodeIndex();
      nextNodeId = currentNode.type;
      currentNodeId = currentNode.left;
      if (nextNodeId == NODE_ACTION_TYPE__SPEAK_CARD) {
        effect = null;
        return;
      }
      if (nextNodeId == NODE_ACTION_TYPE__NEXT && StageManager.getStageType() == 0) {
        return;
      }
    } else {
      reset();
      return;
    }
  }

  /**
   * Ends the chain. It clears the node, resumes the actors, locks input and drops bstImage. While
   * a card effect is pending, the handlers and the key wait are kept so the effect can still
   * finish.
   */
  private void reset() {
    nextNodeId = -1;
    currentNode = null;
    chainNodeId = -1;
    currentNodeId = -1;
    StageManager.resumeActors();
    active = false;
    if (!pending) {
      finished = false;
      timer = 0;
      clearHandlers();
    }
    StageManager.setInputLocked(true);
    bstImage = null;
  }

  private void clearHandlers() {
    effect = null;
    stepHandler = null;
    subHandler = null;
  }

    /**
     * Maps kinds 1 to 6 to 2, 3, 4, 4, 5, 1 in that order; any other kind gives 0.
     */
    public static byte mapKind(byte kind) {
        byte result;
        if (kind == 1) {
            result = 2;
        } else {
            if (kind == 2) {
                result = 3;
            } else {
                if (kind == 3) {
                    result = 4;
                } else {
                    if (kind == 4) {
                        result = 4;
                    } else {
                        if (kind == 5) {
                            result = 5;
                        } else {
                            if (kind == 6) {
                                result = 1;
                            } else {
                                result = 0;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public static void loadImages(int index) {
        // A negative index loads no bst image, and index 0 reads /d/bst_1.png. The name image
        // loads only once.
        if (index >= 0) {
            String path = "/d/bst_" + (index + 1) + ".png";
            bstImage = SpriteImage.load(ResourceLoader.openResource(path));
        }
        if (nameImage == null) {
            String path = "/d/name.png";
            nameImage = SpriteImage.load(ResourceLoader.openResource(path));
        }
    }

    public static void drawName(Painter g, int x, int y, int index, int n) {
        if (nameImage != null) {
            // Each name is a 37 by 9 strip, so index 2 starts at y 18.
            g.drawRegion(nameImage, 0, index * 9, 37, 9, 0, x, y, 17);
        }

    }

    public static void loadTexts() {
        // Read once, from a file named by the stage type, e.g. /d/6.tx for type 6. release clears
        // it so the next stage loads its own file.
        if (textLines == null) {
            textLines = GameUtils.readLines("/d/" + StageManager.getStageType() + ".tx");
        }
    }

    public static void loadDialog() {
        if (dialog == null) {
            SpriteSheet rf = new SpriteSheet();
            rf.load("/d/dlg.dat", null, null);
            dialog = new TileAnimator(rf);
        }

    }

    public static void loadPages() {
        SpriteSheet rf = null;
        // The resource is loaded on every call, but each page is created only when it is null.
        rf = StageManager.loadMonsterResource(6);
        if (pageA == null) {
            pageA = new TileAnimator(rf);
        }

        if (pageB == null) {
            pageB = new TileAnimator(rf);
        }

    }

    public final boolean isActive() {
        return active;
    }

    public final int getNodeId() {
        return currentNodeId;
    }

    private void drawEffect(Painter gg) {
        if (effect != null && pending) {
            effect.draw(gg);
        }
        // The effect is dropped once isDone reports that its lifetime was reached.
        if (effect != null && effect.isDone()) {
            effect = null;
        }
    }
}
