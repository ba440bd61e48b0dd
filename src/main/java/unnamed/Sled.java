/*
 * Simulates one sled moving over a wrapping tile terrain in 16.16 fixed point. update turns the
 * real time since the previous call into sub-steps, reads per-step durations from StateTimer, and
 * integrates velocity, sideways slide and rotation. Each sub-step proposes a move with setRotation
 * and checks a fan of terrain heights with probeObstacles. It then commits the move, deflects it
 * toward the open side, or cancels it through resetToTrack. After stepping, update smooths
 * rotation toward targetRotation, switches state over low ground, samples four surrounding heights
 * for steerOffset, and passes the result to the race tracker and HUD; save and load write and read
 * the same fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Sled
{

  /**
   * Start coordinates and angle arrive as whole numbers and are shifted into 16.16 before reset.
   * sledKind selects the tuning set in applyTuning.
   */
  public Sled(RaceCanvas racecanvas, int sledKind, int startX, int startY, int startAngle)
  {
    // Milliseconds an airborne sled (state 1) may stay up during a running race before update puts
    // it back at the current checkpoint.
    airTimeLimit = 3000;
    pauseLeft = 0;
    sensors = new int[4];
    kind = sledKind;
    world = racecanvas;
    terrain = racecanvas.terrain;
    track = racecanvas.trackMenu;
    // Tiles are 16 units of the 16.16 position wide (a tile is << 20). The mask only wraps
    // correctly when the terrain's width and depth are powers of two.
    maskX = terrain.width << 20;
    maskX--;
    maskY = terrain.depth << 20;
    maskY--;
    try
    {
      reset(sledKind, startX << 16, startY << 16, startAngle << 16, tiltOffset, 0);
    }
    catch(Exception _ex)
    {
      return;
    }
  }

  /**
   * Wraps the position with the masks, so any coordinate lands inside the terrain, and clears
   * slide, timer and state. heading keeps only the whole part of angle reduced into 0..359; for
   * example, angle -30<<16 gives -30, then 330.
   */
  private void setState(int x, int y, int angle, int newTilt)
  {
    posX = x & maskX;
    posY = y & maskY;
    tileX = posX >> 16;
    tileY = posY >> 16;
    tilt = newTilt;
    targetRotation = angle;
    rotation = angle;
    heading = angle >> 16;
    heading %= 360;
    if(heading < 0)
      heading += 360;
    slide = 0;
    timer = 0;
    state = 0;
    world.renderer.invalidate();
  }

  /**
   * Tuning and the probe tables must exist before the first update. lastTime is reset so the first
   * update measures time from here.
   */
  private void reset(int sledKind, int x, int y, int angle, int newTilt, int startVelocity)
  {
    lastTime = System.currentTimeMillis();
    applyTuning(sledKind);
    initTables();
    world.resetInput();
    setState(x, y, angle, newTilt);
    velocity = startVelocity;
  }

  /**
   * Fills the handling constants for kinds 0 to 2; any other kind leaves every field at its
   * previous value. maxSlide is 45<<16 for kind 0 (0x2d0000) and 50<<16 for the others.
   */
  private void applyTuning(int sledKind)
  {
    // tuning: gripUp, gripDown, friction, maxVelocity, minVelocity,
    //   tiltOffset, tiltLimit, speedThreshold, minGrip, slideStep,
    //   brakeDecay (kind 0 only), maxSlide magnitude
    switch(sledKind)
    {
    case 0:
      gripUp = 0x300;
      gripDown = 0x500;
      friction = 0x300;
      maxVelocity = 0x3000;
      minVelocity = -0x1400;
      // Only kind 0 sets brakeDecay. It is negative, so resetToTrack turns forward speed into a
      // small backward speed.
      brakeDecay = -1024;
      // tiltOffset and tiltLimit are static, so these assignments change them for every sled.
      tiltOffset = 45;
      tiltLimit = 25;
      speedThreshold = 4096;
      minGrip = 0;
      slideStep = 4096;
      slideDecay = 1536;
      maxSlide = 0x2d0000;
      minSlide = -0x2d0000;
      return;

    case 1:
      gripUp = 0x380;
      gripDown = 0x580;
      friction = 0x380;
      maxVelocity = 0x3400;
      minVelocity = -0x1400;
      tiltOffset = 35;
      tiltLimit = 15;
      speedThreshold = 3328;
      minGrip = 0;
      slideStep = 4608;
      slideDecay = 1536;
      maxSlide = 0x320000;
      minSlide = -0x320000;
      return;

    case 2:
      gripUp = 0x400;
      gripDown = 0x600;
      friction = 0x400;
      maxVelocity = 0x3800;
      minVelocity = -0x800;
      tiltOffset = 35;
      tiltLimit = 10;
      speedThreshold = 3328;
      minGrip = 180;
      slideStep = 5120;
      slideDecay = 1536;
      maxSlide = 0x320000;
      minSlide = -0x320000;
      return;
    }
  }

  /**
   * Elapsed time is capped at 250 ms so a long stall cannot produce one huge jump, and any
   * pauseLeft is used up before simulated time starts to run.
   */
  public final void update()
  {
    long now = System.currentTimeMillis();
    int dt = (int)(now - lastTime);
    if(dt > 250)
      dt = 250;
    if(firstFrame)
    {
      dt = 0;
      firstFrame = false;
    }
    if(pauseLeft > 0)
    {
      if(pauseLeft >= dt)
      {
        pauseLeft -= dt;
        dt = 0;
      } else
      {
        dt -= pauseLeft;
        pauseLeft = 0;
      }
    }
    frameDt = dt;
    // While airborne during a running race, air time accumulates per frame. Once it passes
    // airTimeLimit, the sled is moved to the current checkpoint and no stepping happens this
    // frame.
    if(state == 1 && RaceTracker.timeLeft > 0 && !RaceTracker.finished)
    {
      airTime += frameDt;
      if(airTime > airTimeLimit)
      {
        setState(track.checkpointX[track.currentCheckpoint] << 16, track.checkpointY[track.currentCheckpoint] << 16, track.checkpointAngle[track.currentCheckpoint] << 16, tiltOffset);
        return;
      }
    }
    long stepStart = lastTime;
    lastTime = now;
    // Splits the frame into sub-steps of at most 128 ms. A remainder between 129 and 255 is
    // halved, so 200 ms runs as two 100 ms steps rather than 128 and 72.
    while(dt > 0) 
    {
      if(dt > 128)
        if(dt < 256)
          stepSize = dt >> 1;
        else
          stepSize = 128;
      else
        stepSize = dt;
      dt -= stepSize;
      // Each sub-step gives StateTimer its own start and end time before durations is read below.
      StateTimer.update(stepStart, stepStart + stepSize);
      stepStart += stepSize;
      // Coasting applies when airborne, out of time, finished or before the start. Velocity loses
      // stepSize*friction>>7 per step toward zero; for example, 100 ms at friction 0x300 removes
      // 600. slide shrinks but is held at +1 or -1 so its sign survives.
      if(state == 1 || RaceTracker.timeLeft <= 0 || RaceTracker.finished || RaceTracker.startDelay > 0)
      {
        if(velocity < 0)
        {
          velocity += (stepSize * friction) >> 7;
          if(velocity > 0)
            velocity = 0;
        }
        if(velocity > 0)
        {
          velocity -= (stepSize * friction) >> 7;
          if(velocity < 0)
            velocity = 0;
        }
        if(slide > 0)
        {
          slide -= stepSize * slideDecay;
          if(slide <= 0)
            slide = 1;
        } else
        if(slide < 0)
        {
          slide += stepSize * slideDecay;
          if(slide >= 0)
            slide = -1;
        }
      } else
      {
        // forward and steer are differences of StateTimer durations, each clamped to ±stepSize.
        int forward = (StateTimer.durations[10] + StateTimer.durations[1] + StateTimer.durations[2] + StateTimer.durations[3]) - (StateTimer.durations[0] + StateTimer.durations[7] + StateTimer.durations[8] + StateTimer.durations[9]);
        int steer;
        steer = (StateTimer.durations[3] + StateTimer.durations[6] + StateTimer.durations[9]) - (StateTimer.durations[1] + StateTimer.durations[4] + StateTimer.durations[7]);
        if(steer > stepSize)
          steer = stepSize;
        if(steer < -stepSize)
          steer = -stepSize;
        if(forward > stepSize)
          forward = stepSize;
        if(forward < -stepSize)
          forward = -stepSize;
        // With no steering input, slide decays toward zero and, unlike the coasting branch, may
        // reach exactly 0.
        if(steer == 0)
        {
          if(slide > 0)
          {
            slide -= stepSize * slideDecay;
            if(slide < 0)
              slide = 0;
          } else
          if(slide < 0)
          {
            slide += stepSize * slideDecay;
            if(slide > 0)
              slide = 0;
          }
        }
        slide += steer * slideStep;
        if(slide > maxSlide)
          slide = maxSlide;
        if(slide < minSlide)
          slide = minSlide;
        // Positive forward accelerates with gripUp and negative with gripDown, both shifted right
        // by 8; for example, forward 100 at gripUp 0x300 adds 300.
        if(forward > 0)
          velocity += (forward * gripUp) >> 8;
        else
          velocity += (forward * gripDown) >> 8;
        if(velocity > maxVelocity)
          velocity = maxVelocity;
        if(velocity < minVelocity)
          velocity = minVelocity;
      }
      speed = velocity;
      int direction = 1;
      if(speed < 0)
        direction = -1;
      // Grip scales turning from 0 at standstill to 256 at speedThreshold and above. For example,
      // kind 0 at speed 2048 gives (2048<<8)/4096 = 128. Grip never falls below minGrip, and kind
      // 2 moving backwards uses minGrip alone.
      int grip = 256;
      if(speed >= 0 && speed < speedThreshold)
        grip = (speed << 8) / speedThreshold;
      if(speed < 0 && speed > -speedThreshold)
        grip = (-speed << 8) / speedThreshold;
      if(grip < minGrip || kind == 2 && speed < 0)
        grip = minGrip;
      slideDisplay = kind != 2 ? slide : (slide * grip) >> 8;
      // Turn per step is slide times step length, shifted down by 10 and scaled by grip; direction
      // flips it when moving backwards. Both rotations turn together, so steering leaves their gap
      // unchanged.
      int turn = ((((direction * slide * stepSize) >> 10) * grip) >> 8);
      targetRotation -= turn;
      rotation -= turn;
      // Proposes this step's move into nextX, nextY and prevRotation, which probeObstacles checks
      // before anything is committed.
      setRotation(rotation, stepSize);
      probeObstacles(nextX, nextY, tiltLimit, prevRotation >> 16);
      if(frontObstacle != -1)
      {
        int reduction = 0;
        int obstacleAngle;
        if(backObstacle == -1)
          obstacleAngle = frontObstacle;
        else
          obstacleAngle = frontObstacle + backObstacle >> 1;
        // The obstacle angles are step*30 from 0 to 180 across the fan, so values near 90 lie
        // toward its middle. A deflection is tried unless blocked points exist both at or below 60
        // and at or above 120.
        if(frontObstacle > 60 || backObstacle < 120)
        {
          // try deflecting the heading step by step to slide past the obstacle
          int maxDeflect;
          // The deflection cap is 90<<16 (0x5a0000) at half of maxVelocity or more and scales down
          // linearly below that. For example, kind 0 at velocity 3072 allows 90*3072/6144 = 45.
          // The negation makes it positive when reversing.
          if(velocity >= maxVelocity >> 1)
          {
            maxDeflect = 0x5a0000;
          } else
          if((maxDeflect = ((90 * velocity) / (maxVelocity >> 1)) << 16) < 0)
            maxDeflect = -maxDeflect;
          int offAxis = 90 - obstacleAngle;
          if(offAxis < 0)
            offAxis = -offAxis;
          // An obstacle toward the middle of the fan skips the 30-degree try and starts at 60.
          int attempt = 1;
          if(obstacleAngle > 60 && obstacleAngle < 120)
            attempt = 2;
          do
          {
            if(attempt > 3)
              break;
            // Speed lost grows with the attempt number and with how near the middle the obstacle
            // lies. For example, attempt 1, offAxis 30 and velocity 4096 give 3*(50+60*3)*4096 >>
            // 11 = 1380.
            reduction = (attempt * 3) * ((50 + (90 - offAxis) * 3) * velocity) >> 11;
            int deflect;
            if((deflect = (attempt * 30) << 16) > maxDeflect)
              deflect = maxDeflect;
            // Obstacles past the middle of the fan turn the deflection the other way.
            if(obstacleAngle > 90)
              deflect = -deflect;
            speed = velocity - reduction;
            setRotation(rotation + deflect, stepSize);
            probeObstacles(nextX, nextY, tiltLimit, prevRotation >> 16);
            if(frontObstacle == -1)
              break;
            attempt++;
          } while(true);
          // Three failed tries cancel the step; otherwise the deflection found is kept in
          // prevRotation and its speed loss is applied.
          if(attempt > 3)
            resetToTrack();
          else
            velocity -= reduction;
        } else
        {
          resetToTrack();
        }
      }
      // Commits the step; after a cancel, nextX and nextY equal the old position. The committed
      // rotation includes any deflection but targetRotation does not, and the smoothing below
      // closes that gap.
      posX = nextX;
      posX &= maskX;
      tileX = posX >> 16;
      posY = nextY;
      posY &= maskY;
      tileY = posY >> 16;
      rotation = prevRotation;
    }
    int lag;
    // Closes the gap once per frame. Under 5<<16, rotation moves halfway and the target jumps to
    // it. Under 48<<16, both move a quarter toward each other, halving the gap. Beyond that, both
    // move 16<<16 (0x100000) toward each other.
    if((lag = rotation - targetRotation) != 0)
    {
      if(lag > -327680 && lag < 327680)
      {
        rotation -= lag >> 1;
        targetRotation = rotation;
      } else
      if(lag > -3145728 && lag < 3145728)
      {
        rotation -= lag >> 2;
        targetRotation += lag >> 2;
      } else
      if(lag < 0)
      {
        rotation += 0x100000;
        targetRotation -= 0x100000;
      } else
      {
        rotation -= 0x100000;
        targetRotation += 0x100000;
      }
    }
    // Height under the sled; below -15 or below -tiltLimit counts as a drop. A grounded kind 1 or
    // 2 becomes airborne (state 1) with air time restarted, while kind 0 takes state 10. Only kind
    // 0 returns to state 0 here.
    tilt = terrain.heightAt(tileX, tileY, true);
    if(tilt < -tiltLimit || tilt < -15)
    {
      if(state == 0)
        if(kind != 0)
        {
          state = 1;
          airTime = 0;
        } else
        {
          state = 10;
        }
    } else
    {
      if(kind == 0)
      {
        state = 0;
      }
    }
    tilt += tiltOffset;
    heading = targetRotation >> 16;
    heading %= 360;
    if(heading < 0)
      heading += 360;
    sampleSurface(rotation >> 16);
    // steerOffset moves toward the difference of sensors 1 and 3, which lie half a turn apart, by
    // at most 40*frameDt>>10 per frame (1 at 50 ms), and stays within ±50.
    int sensorDiff = sensors[1] - sensors[3];
    int steerDelta;
    steerDelta = sensorDiff - steerOffset;
    int maxStep = (40 * frameDt) >> 10;
    if(steerDelta > maxStep)
      steerOffset += maxStep;
    else
    if(steerDelta > -maxStep)
      steerOffset += steerDelta;
    else
      steerOffset -= maxStep;
    if(steerOffset > 50)
      steerOffset = 50;
    if(steerOffset < -50)
      steerOffset = -50;
    world.trackMenu.update(tileX, tileY, heading, state, frameDt);
    world.hud.updateNeedle(frameDt);
  }

  /**
   * Computes the offset for moving at speed along angle and the next position after dt ms; y is
   * subtracted, so a positive sine moves toward smaller y. posX and posY are untouched, so this
   * can be retried with other angles.
   */
  private void setRotation(int angle, int dt)
  {
    offsetX = (speed * Trig.cos(angle >> 16)) >> 10;
    offsetY = (speed * Trig.sin(angle >> 16)) >> 10;
    nextX = posX + ((offsetX * dt) >> 2);
    nextY = posY - ((offsetY * dt) >> 2);
    prevRotation = angle;
  }

  /**
   * Cancels the proposed step by restoring the current position and rotation. Reverse speed drops
   * to 0, and forward speed becomes brakeDecay*velocity/maxVelocity; for example, kind 0 at 0x3000
   * gives -1024.
   */
  private void resetToTrack()
  {
    nextX = posX;
    nextY = posY;
    prevRotation = rotation;
    if(velocity < 0)
      velocity = 0;
    else
      velocity = (brakeDecay * velocity) / maxVelocity;
  }

  /**
   * Reads terrain height at four table points a quarter turn apart, each step adding
   * sampleCount>>2 = 3 slots. (angle-75)/30 picks the starting slot and the modulo keeps it in
   * 0..11; for example, angle 180 starts at slot 3.
   */
  private void sampleSurface(int angle)
  {
    int index = (angle - 75) / 30;
    index %= sampleCount;
    if(index < 0)
      index += sampleCount;
    for(int n = 0; n < 4; n++)
    {
      int sx = posX + cosTable[index] >> 16;
      int sy = posY + sinTable[index] >> 16;
      sensors[n] = terrain.heightAt(sx, sy, true);
      index += sampleCount >> 2;
      if(index >= sampleCount)
        index -= sampleCount;
    }

    // Kind 0 over ground lower than -15 is held to three quarters of maxVelocity, 0x2400 for its
    // 0x3000.
    if(kind == 0 && velocity > (maxVelocity * 3) >> 2 && terrain.heightAt(posX >> 16, posY >> 16, true) < -15)
      velocity = (maxVelocity * 3) >> 2;
  }

  /**
   * Checks seven consecutive points of the 12-point circle around (x, y), half a turn in all, from
   * slot (angle-75)/30. Moving backwards shifts the start by half a turn, so the fan faces the
   * other way.
   */
  private void probeObstacles(int x, int y, int limit, int angle)
  {
    frontObstacle = -1;
    backObstacle = -1;
    int index = (angle - 75) / 30;
    if(velocity < 0)
      index += sampleCount >> 1;
    index %= sampleCount;
    if(index < 0)
      index += sampleCount;
    for(int step = 0; step <= sampleCount >> 1; step++)
    {
      if(index == sampleCount)
        index = 0;
      int sx = x + cosTable[index] >> 16;
      int sy = y + sinTable[index] >> 16;
      // A point higher than limit is blocked. The first one sets frontObstacle and each later one
      // overwrites backObstacle, so backObstacle ends as the last blocked step.
      if(terrain.heightAt(sx, sy, true) - limit > 0)
        if(frontObstacle == -1)
          frontObstacle = step * 30;
        else
          backObstacle = step * 30;
      index++;
    }

    // Cells are 16 tiles (x >> 20). sizeMask wraps the index into flags.
    int cell = (x >> 20) + (y >> 20) * terrain.width & terrain.sizeMask;
    int cellType;
    // The low 4 bits of the cell flag pick a marker position from stepsX and stepsY. Within
    // squared distance obstacleRadius2 of it, in patch-local coordinates, speed is capped at three
    // eighths of maxVelocity, 0x1200 for 0x3000.
    if((cellType = terrain.flags[cell] & 0xf) > 0)
    {
      int dx = terrain.stepsX[cellType] - (x >> 16 & terrain.patchMask);
      int dy = terrain.stepsY[cellType] - (y >> 16 & terrain.patchMask);
      if(dx * dx + dy * dy <= obstacleRadius2)
        if(velocity > (maxVelocity * 3) >> 3)
          velocity = (maxVelocity * 3) >> 3;
    }
  }

  /**
   * Builds 12 offsets, one every 30 degrees, at radius 0x30000 (3 in the integer part). sinTable
   * is negated to match the subtracted y in setRotation.
   */
  private void initTables()
  {
    sampleCount = 12;
    cosTable = new int[sampleCount];
    sinTable = new int[sampleCount];
    radius = 0x30000;
    obstacleRadius2 = 40;
    int angle = 0;
    for(int n = 0; n < 12; n++)
    {
      cosTable[n] = (radius * Trig.cos(angle)) >> 10;
      sinTable[n] = (-radius * Trig.sin(angle)) >> 10;
      angle += 30;
    }
  }

  /**
   * load must read these back in exactly this order and with the same types; state is the only
   * single byte.
   */
  public final void save(DataOutputStream dataoutputstream)
    throws Exception
  {
    dataoutputstream.writeInt(posX);
    dataoutputstream.writeInt(posY);
    dataoutputstream.writeInt(tilt);
    dataoutputstream.writeInt(targetRotation);
    dataoutputstream.writeInt(rotation);
    dataoutputstream.writeInt(timer);
    dataoutputstream.writeInt(velocity);
    dataoutputstream.writeInt(slide);
    dataoutputstream.writeByte(state);
    dataoutputstream.writeInt(airTime);
  }

  /**
   * Mirrors save field by field; tileX, tileY and heading are derived again rather than stored.
   */
  public final void load(DataInputStream datainputstream)
    throws Exception
  {
    posX = datainputstream.readInt();
    posY = datainputstream.readInt();
    tileX = posX >> 16;
    tileY = posY >> 16;
    tilt = datainputstream.readInt();
    targetRotation = datainputstream.readInt();
    heading = targetRotation >> 16;
    rotation = datainputstream.readInt();
    timer = datainputstream.readInt();
    velocity = datainputstream.readInt();
    slide = datainputstream.readInt();
    state = datainputstream.readByte();
    airTime = datainputstream.readInt();
  }

  public int kind;
  public Terrain terrain;
  public byte state;
  public int posX;
  public int posY;
  public int tileX;
  public int tileY;
  public int maskX;
  public int maskY;
  public int tilt;
  public int targetRotation;
  public int timer;

  public int heading;
  public int rotation;
  public int speed;
  public int offsetX;
  public int offsetY;
  public int velocity;
  public int slide;
  public int slideDisplay;

  public int frameDt;
  public int airTime;
  public int airTimeLimit;
  public int gripUp;
  public int gripDown;
  public int friction;
  public int slideStep;
  public int slideDecay;
  public int maxSlide;
  public int minSlide;
  public int maxVelocity;
  public int minVelocity;
  public int brakeDecay;
  public int speedThreshold;
  public int minGrip;
  public int steerOffset;
  /**
   * Static, so applyTuning on any sled overwrites these for all sleds.
   */
  public static int tiltOffset;
  public static int tiltLimit;
  /**
   * When true, the next update advances zero time and then clears the flag.
   */
  public boolean firstFrame;
  /**
   * Milliseconds the next updates skip before simulated time runs again.
   */
  public int pauseLeft;
  public RaceCanvas world;
  public RaceTracker track;
  public long lastTime;
  public int stepSize;
  public int sensors[];
  public int nextX;
  public int nextY;
  public int prevRotation;
  /**
   * Set by probeObstacles: -1 when no point is blocked, otherwise step*30 from 0 to 180.
   */
  public int frontObstacle;
  public int backObstacle;
  public int radius;
  public int obstacleRadius2;
  public int sampleCount;
  public int cosTable[];
  public int sinTable[];
}
